/*
 * Runs a screen that adds an entry for a date chosen on a picker, where each date change starts a
 * remote lookup whose reply supplies the display text and the date that is sent. updateDetail runs
 * once in onCreate and again on every picker change through OnDateChangedListenerImpl. Each run
 * blanks m_lastInfo and bumps m_lookups, and only the reply to the newest lookup fills tvDetail,
 * m_nongli and m_lastInfo. SendAdd refuses to send until m_lastInfo is filled, then posts the
 * title and that date to the countdown API. The reply text decides the "main_jump" value and
 * closes the screen.
 */
package com.ralmetix.countdown;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddNongliActivity extends Activity {

    TextView btnSend,btnBack,tvDetail;
    DatePicker mDatePicker;
    IniReader myReader;
    /**
     * Holds the "year-month-day" from the reply to the latest lookup. It is emptied when a lookup
     * starts and stays empty until that reply parses; sending is refused while it is empty.
     */
    String m_lastInfo ="";
    /**
     * Filled from the reply's "nongli_info" key each time a lookup is accepted.
     */
    String m_nongli="";
    /** Counts the lookups started, so that a reply to an earlier one can be told apart. */
    int m_lookups = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_nongli);
        initState();

        myReader = new IniReader(this, getFilesDir().getPath());
        btnBack = (TextView) findViewById(R.id.button_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSend = (TextView) findViewById(R.id.button_right);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendAdd();
            }
        });

        tvDetail = (TextView) findViewById(R.id.detail);

        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        // Re-initialising with the picker's own current values keeps the shown date and attaches
        // the listener. The first lookup is then started explicitly by the next line.
        mDatePicker.init(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), new OnDateChangedListenerImpl());
        updateDetail();
    }


    void updateDetail() {
        String strYear = IniReader.IntToString(mDatePicker.getYear());

        // Month is zero-based in DatePicker, so +1. No zero padding is added to any part here.
        String strMonth = IniReader.IntToString(mDatePicker.getMonth()+1);

        String strDay = IniReader.IntToString(mDatePicker.getDayOfMonth());

        String url = "http://lunar.example/ajax/nongli.php?call=android&";

        url+="&n_year="+myReader.toURLEncoded(strYear);
        url+="&n_month="+myReader.toURLEncoded(strMonth);
        url+="&n_day="+myReader.toURLEncoded(strDay);


        AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
        RequestParams mRequestParams = new RequestParams();
        // Only the reply to the latest lookup sets the detail and m_lastInfo; earlier ones are
        // dropped, whenever they arrive.
        final int lookup = ++m_lookups;
        // Blanking before the request means SendAdd is refused while a lookup is pending. This
        // stops a date from an earlier pick from being sent with a newer picker value.
        m_lastInfo = "";
        mAsyncHttpClient.post(url  , mRequestParams, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(String response) {
                // 返回的response即返回的文本
                super.onSuccess(response);
                // Drops replies from superseded lookups: if picks start lookups 1 and 2 and the
                // reply to 1 arrives after 2 began, 1 != 2 and it is ignored.
                if(lookup!=m_lookups) return;

                try {
                    String nongli_info_title = "";
                    String gongli_info = "";

                    JSONTokener jsonParser = new JSONTokener(response);

                    // 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
                    JSONObject json = (JSONObject) jsonParser.nextValue();


                    // The reply must be an object whose "item0" holds every key read below. A
                    // missing key or bad JSON is only logged; the earlier detail stays, with no date.
                    JSONObject item = json.getJSONObject("item0");
                    nongli_info_title = item.getString("nongli");
                    gongli_info = item.getString("gongli");
                    m_nongli= item.getString("nongli_info");
                    // Joined with dashes exactly as the server returns the parts; no padding is
                    // added here.
                    m_lastInfo = item.getString("year")+"-"+item.getString("month")+"-"+item.getString("day");

                    String last_info = nongli_info_title+"\n"+gongli_info;
                    // Shows the two reply strings on two lines.
                    tvDetail.setText(last_info);


                } catch(JSONException ex ) {

                    // Parse errors are only logged, so m_lastInfo stays empty and sending is
                    // refused.
                    Log.d("debug", ex.toString());
                }

            }


            // A failed lookup is silent and leaves the previous detail in place, with no date.
            @Override
            public void onFailure(Throwable error) {
                super.onFailure( error);

            }
        });

    }

    void SendAdd()
    {
        EditText tvTitle = (EditText) findViewById(R.id.title);
        String strTitle = tvTitle.getText().toString();

        if(strTitle.length()<1)
        {
            myReader.messageBox("客官，标题不能为空！");
            return;
        }
        // True while a lookup is pending, after a failed or unparsable lookup, or before any reply
        // has arrived.
        if(m_lastInfo.length()<1)
        {
            myReader.messageBox("保存失败，日期未查到");
            return;
        }

        String url = "https://www.countdown.example/api/api.php?type=send_countdown&openid="+myReader.toURLEncoded(myReader.getIni("weixin_openid"));

        url+="&title="+myReader.toURLEncoded(strTitle);
        // Sends the date from the lookup reply, not the picker's values directly.
        url+="&info="+myReader.toURLEncoded(m_lastInfo);

        AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
        RequestParams mRequestParams = new RequestParams();
        mAsyncHttpClient.post(url  , mRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // 返回的response即返回的文本
                super.onSuccess(response);
                // Same raw-text test as elsewhere: the token must appear after the first character
                // of the reply to count.
                if(response.indexOf("dsr")>0)
                {
                    myReader.setIni("main_jump","dsr");
                    finish();
                }
                else if(response.indexOf("zsr")>0)
                {
                    myReader.setIni("main_jump","zsr");
                    finish();
                }
                else {
                    myReader.messageBox("保存失败，未知错误");
                    return;
                }
                // Shown for both "dsr" and "zsr" after finish() has been called; finish() does not
                // stop this method.
                myReader.messageBox("恭喜您，设置倒数日成功");
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure( error);
                myReader.messageBox("保存失败，当前无网络连接");
            }
        });
    }

    private void initState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    /**
     * Each date change starts a new network lookup, which supersedes any lookup still pending.
     */
    private class OnDateChangedListenerImpl implements DatePicker.OnDateChangedListener {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            updateDetail();
        }
    }

}

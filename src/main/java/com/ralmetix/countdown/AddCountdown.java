/*
 * Runs a screen that either creates a dated entry or edits an existing one, by sending a title and
 * the date picker's date to a remote API. In onCreate, a stored "modify_id" longer than one
 * character switches the screen to edit mode. The value is copied into m_strModifyID and then
 * blanked in storage, so the flag is used up by this opening. The send button picks SendAdd or
 * SendModify from m_strModifyID. Each checks the title, formats the date as year-month-day, posts
 * the data as query parameters, and on a recognised reply stores "main_jump" and closes the
 * screen.
 */
package com.ralmetix.countdown;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AddCountdown extends Activity {

    TextView btnSend,btnBack;
    IniReader myReader;
    /**
     * Empty means add mode. It is set only in onCreate, and only when the stored id is longer than
     * one character, so a one-character id still leaves the screen in add mode.
     */
    String m_strModifyID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_countdown);

        // Must exist before the modify check below, which reads and writes through it.
        myReader = new IniReader(this, getFilesDir().getPath());
        initState();

        btnBack = (TextView) findViewById(R.id.button_left);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSend = (TextView) findViewById(R.id.button_right);
        //修改逻辑，如果发现有修改标志，处理不同
        if(myReader.getIni("modify_id").length()>1) {
            m_strModifyID=myReader.getIni("modify_id");
            // Blanking the stored id right after copying it means a later opening of this screen
            // adds rather than edits, unless another screen sets "modify_id" again.
            myReader.setIni("modify_id","");
        }
        // Edit mode fills in the title from "modify_title" and the date picker from the entry's
        // "modify_info" (year-month-day).
        if(m_strModifyID.length()>1) {
            btnSend.setText("修改");
            EditText tvTitle = (EditText) findViewById(R.id.title);
            tvTitle.setText(myReader.getIni("modify_title"));
            // The stored date needs at least three dash-separated integer parts. The month is
            // lowered by one because DatePicker months count from 0, so a month part "03" becomes
            // 2.
            String[] strDate = myReader.getIni("modify_info").split("-");
            ((DatePicker) findViewById(R.id.datePicker)).updateDate(Integer.parseInt(strDate[0]), Integer.parseInt(strDate[1])-1, Integer.parseInt(strDate[2]));
        }
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same test as the edit-mode check above: an id of length zero or one goes to
                // SendAdd.
                if(m_strModifyID.length()<1) {
                    SendAdd();
                } else {
                    SendModify();
                }

            }
        });
    }

    private void initState() {
        // The translucent bar flags are only added from KITKAT on; older versions keep the default
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    void SendAdd()
    {
        EditText tvTitle = (EditText) findViewById(R.id.title);
        String strTitle = tvTitle.getText().toString();

        // An empty title is refused before any request is made.
        if(strTitle.length()<1)
        {
            myReader.messageBox("客官，标题不能为空！");
            return;
        }

        //获取目标日期
        DatePicker mDatePicker;
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);

        int mYear = mDatePicker.getYear();
        String strM_Year = IniReader.IntToString(mYear);
        // DatePicker months count from 0, hence the +1.
        int mMonth = mDatePicker.getMonth()+1;
        String strM_Month= IniReader.IntToString(mMonth);
        int mDay = mDatePicker.getDayOfMonth();
        String strM_Day = IniReader.IntToString(mDay);

        // Builds year-month-day, padding month and day below 10 with a leading zero; for example,
        // month 3 and day 7 end the string with "-03-07". The year is not padded.
        String strTime = strM_Year+"-";
        strTime += (mDatePicker.getMonth()+1<10) ? "0"+strM_Month:strM_Month;
        strTime += "-";
        strTime += (mDatePicker.getDayOfMonth()<10) ? "0"+strM_Day:strM_Day;

        // All data travels in the query string, each value passed through toURLEncoded. The openid
        // comes from the stored "weixin_openid", and the POST body stays empty.
        String url = "https://www.countdown.example/api/api.php?type=send_countdown&openid="+myReader.toURLEncoded(myReader.getIni("weixin_openid"));

        url+="&title="+myReader.toURLEncoded(strTitle);
        url+="&info="+myReader.toURLEncoded(strTime);

        AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
        RequestParams mRequestParams = new RequestParams();
        mAsyncHttpClient.post(url  , mRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
               // 返回的response即返回的文本
                super.onSuccess(response);
                // The reply goes through SenUtil.HandleJsonStr. Any RetCode other than "0" shows
                // the server's Message and keeps the screen open.
                SenResponse mReturn  = SenUtil.HandleJsonStr(response);
                if(!mReturn.RetCode.equals("0"))
                {
                    myReader.messageBox(mReturn.Message);
                    return;
                }
                // Info picks the value stored under "main_jump", and the screen closes only for
                // "dsr" or "zsr". Any other Info leaves it open for another try.
                if(mReturn.Info.equals("dsr"))
                {
                    myReader.setIni("main_jump","dsr");
                    myReader.messageBox("恭喜您，设置倒数日成功");
                    finish();
                }
                else if(mReturn.Info.equals("zsr"))
                {
                    myReader.setIni("main_jump","zsr");
                    myReader.messageBox("恭喜您，设置正数日成功");
                    finish();
                }
                else {
                    myReader.messageBox("保存失败，未知错误");
                }

            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure( error);
                // Every failure, whatever its cause, is reported as having no network connection.
                myReader.messageBox("保存失败，当前无网络连接");
            }
        });
    }


    /**
     * Mirrors SendAdd but calls type=modify_countdown and adds the entry id. The reply is searched
     * as raw text instead of being parsed.
     */
    void SendModify()
    {
        EditText tvTitle = (EditText) findViewById(R.id.title);
        String strTitle = tvTitle.getText().toString();

        if(strTitle.length()<1)
        {
            myReader.messageBox("客官，标题不能为空！");
            return;
        }

        //获取目标日期
        DatePicker mDatePicker;
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);

        int mYear = mDatePicker.getYear();
        String strM_Year = IniReader.IntToString(mYear);
        int mMonth = mDatePicker.getMonth()+1;
        String strM_Month= IniReader.IntToString(mMonth);
        int mDay = mDatePicker.getDayOfMonth();
        String strM_Day = IniReader.IntToString(mDay);

        String strTime = strM_Year+"-";
        strTime += (mDatePicker.getMonth()+1<10) ? "0"+strM_Month:strM_Month;
        strTime += "-";
        strTime += (mDatePicker.getDayOfMonth()<10) ? "0"+strM_Day:strM_Day;

        String url = "https://www.countdown.example/api/api.php?type=modify_countdown&openid="+myReader.toURLEncoded(myReader.getIni("weixin_openid"));

        url+="&title="+myReader.toURLEncoded(strTitle);
        url+="&info="+myReader.toURLEncoded(strTime);
        url+="&id="+myReader.toURLEncoded(m_strModifyID);

        AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
        RequestParams mRequestParams = new RequestParams();
        mAsyncHttpClient.post(url  , mRequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // 返回的response即返回的文本
                super.onSuccess(response);
                // indexOf(...)>0 matches only when the token appears after the first character, so
                // a reply that starts with "dsr" falls through to the error branch.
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
                // Reached only after one of the two matching branches. finish() does not end this
                // method, so the success message is still requested after the close is scheduled.
                myReader.messageBox("恭喜您，修改成功");
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure( error);
                myReader.messageBox("保存失败，当前无网络连接");
            }
        });
    }

}

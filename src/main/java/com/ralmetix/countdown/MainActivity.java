/*
 * Runs the main screen: a four-page ViewPager with a tab bar, whose first two pages list the
 * user's dsr and zsr items, the third lists public items whose title and info can be sent to the
 * user's account, and the fourth shows the profile. The personal lists are fetched by asynchronous
 * POSTs keyed by weixin_openid, and they are also redrawn at startup from replies cached under
 * cache_dsr and cache_zsr. myReader holds the state shared with other screens: welcome_ok,
 * init_user, main_jump and start_tip steer onResume, and detail_* keys carry a tapped item onward.
 * onCreate must build the views and adapters before ReloadPlus uses them.
 */
package com.ralmetix.countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles both tab-bar clicks (onClick) and popup-menu clicks (onMenuItemClick) itself, so those
 * listeners are registered as this activity.
 */
public class MainActivity extends Activity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    ImageView btnMenu;

    /**
     * Tab-bar cells; a click passes the cell's view id to changeTab.
     */
    private LinearLayout linearHome;
    private LinearLayout linearPlus;
    private LinearLayout linearAdd;
    private LinearLayout linearMy;


    private ViewPager viewPager;

    /**
     * Page roots inflated in initData; their lists, headers and profile views are looked up
     * through these, not through the activity layout.
     */
    View viewHome, viewPlus, viewAdd, viewMy;
    private ImageView icoHome, icoPlus, icoAdd, icoMy;
    private TextView textHome, textPlus, textAdd, textMy;

    /**
     * Tab icon and label now marked selected; changeTab clears them before anything else, so they
     * must be set before its first call, which initView does.
     */
    private ImageView icoCurrent;
    private TextView textCurrent;

    /**
     * The order of the pages added here defines the indexes 0 to 3 that changeTab and
     * onPageSelected use.
     */
    private List<View> views = new ArrayList<>();

    private CountdownItemAdapter mHomeAdapter;
    /**
     * Backing list for the first page; it is refilled in place with clear and addAll, and then
     * mHomeAdapter is notified.
     */
    List<SenItem> m_HomeJsonItems = new ArrayList<>();

    private CountdownItemAdapter mPlusAdapter;
    List<SenItem> m_PlusJsonItems = new ArrayList<>();

    /**
     * Rebuilt on every successful public-list fetch instead of being notified.
     */
    private AddItemAdapter mAddAdapter;
    List<SenItem> m_AddJsonItems = new ArrayList<>();

    private ListView lv_list_home;
    private ListView lv_list_plus;
    private ListView lv_list_add;

    /**
     * Key-value store for settings, caches and flags shared with other screens; this class calls
     * length() and equals() directly on the strings it returns.
     */
    IniReader myReader;

    /**
     * Created only when the server reports a version different from this build.
     */
    UpdateManger mUpdateManger;

    Handler myHandler ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created first because every step below reads or writes through it.
        myReader = new IniReader(MainActivity.this,getFilesDir().getPath());
        // Resetting both flags on each creation makes onResume treat this launch as new: the
        // registration check waits for welcome_ok to become 1, and the profile is filled again
        // while init_user is 0.
        myReader.setIni("welcome_ok","0");
        myReader.setIni("init_user","0");
        // The welcome screen starts on top at once; this activity finishes its own setup
        // underneath and is resumed once that screen is left.
        Intent _intent = new Intent();
        _intent.setClass(MainActivity.this,WelcomeActivity.class);
        startActivity(_intent);
        // initView must come first: initData sets the adapter on viewPager, and changeTab uses the
        // icon and text fields that initView fills.
        initView();
        initData();
        changeTab(R.id.llChat);
        // The lists live inside the page views, so they can only be found after initData has
        // inflated them.
        lv_list_home = (ListView)viewHome.findViewById(R.id.countdown_list);
        lv_list_plus = (ListView)viewPlus.findViewById(R.id.countdown_list_plus);
        lv_list_add = (ListView)viewAdd.findViewById(R.id.countdown_list_add);
        // Clearing the tip before getVersion means onResume shows only a tip stored by this
        // launch's version reply.
        myReader.setIni("start_tip","");
        // SetListView must come before ReloadPlus, which calls notifyDataSetChanged on the
        // adapters created here.
        SetListView();
        getVersion();
        // Shows cached data at once, before the network fetches started in onResume complete.
        ReloadPlus();
        TextView tv_version = (TextView)viewMy.findViewById(R.id.version);
        tv_version.setText("版本号:2.0");
    }

    /**
     * Binds the two personal lists to their adapters and wires taps and long presses. Both lists
     * behave alike; only the backing list and the pin key differ, with dsr_top for the first page
     * and zsr_top for the second.
     */
    public void SetListView()
    {
        mHomeAdapter = new CountdownItemAdapter(MainActivity.this,m_HomeJsonItems);

        lv_list_home.setAdapter(mHomeAdapter);

        lv_list_home.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SenItem senItem = m_HomeJsonItems.get(position);
                // Item fields reach DetailCountdownActivity through myReader keys, not intent
                // extras, so all of them must be written before startActivity.
                myReader.setIni("detail_title", senItem.Title);
                myReader.setIni("detail_info", senItem.Info);
                myReader.setIni("detail_day", senItem.Day);
                myReader.setIni("detail_background", senItem.Background);
                myReader.setIni("detail_tip", senItem.Tip);
                myReader.setIni("detail_id", senItem.Id);
                myReader.setIni("detail_nongli", senItem.Nongli);
                myReader.setIni("detail_week", senItem.Week);
                Intent _intent = new Intent();
                _intent.setClass(MainActivity.this, DetailCountdownActivity.class);
                startActivity(_intent);
            }
        });

        lv_list_home.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Declared final so the dialog callback can read it after this method has
                // returned.
                final SenItem senItem = m_HomeJsonItems.get(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("是否要置顶《"+senItem.Title+"》？");
                builder.setTitle("确认置顶");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Pinning stores only the item id; the header shows that item once the
                        // refetches below complete and redraw it.
                        myReader.setIni("dsr_top",senItem.Id);
                        getCountDown();
                        getCountDownPlus();
                    }
                });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                // Returning true consumes the long press, so the normal item click does not also
                // open the detail screen.
                return true;
            }
        });

        mPlusAdapter = new CountdownItemAdapter(MainActivity.this,m_PlusJsonItems);
        lv_list_plus.setAdapter(mPlusAdapter);
        lv_list_plus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SenItem senItem = m_PlusJsonItems.get(position);
                myReader.setIni("detail_title", senItem.Title);
                myReader.setIni("detail_info", senItem.Info);
                myReader.setIni("detail_day", senItem.Day);
                myReader.setIni("detail_background", senItem.Background);
                myReader.setIni("detail_tip", senItem.Tip);
                myReader.setIni("detail_id", senItem.Id);
                myReader.setIni("detail_nongli", senItem.Nongli);
                myReader.setIni("detail_week", senItem.Week);

                Intent _intent = new Intent();
                _intent.setClass(MainActivity.this,DetailCountdownActivity.class);
                startActivity(_intent);
            }
        });
        lv_list_plus.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                final SenItem senItem = m_PlusJsonItems.get(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("是否要置顶《"+senItem.Title+"》？");
                builder.setTitle("确认置顶");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Same flow as the first list, but the pin is stored under zsr_top.
                        myReader.setIni("zsr_top",senItem.Id);
                        getCountDown();
                        getCountDownPlus();
                    }
                });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                return true;
            }
        });
    }

    /**
     * Asks the service to move the items of the older openid account onto weixin_openid, then
     * reloads both personal lists; a failure shows nothing.
     */
    public void UpdateCountdownOld()
    {
        String url = "https://www.service.example/api/api.php?callfrom=android&type=update_countdown_from_old&openid="+myReader.getIni("weixin_openid")+"&info="+myReader.getIni("openid");
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                getCountDown();
                getCountDownPlus();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }
        });

    }

    public void OnLoginOut(View v)
    {
        // Clearing weixin_openid makes later resumes skip every personal fetch, and on the next
        // welcome pass onResume opens RegistActivity.
        myReader.setIni("weixin_openid","");
        this.finish();
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and each time the user returns from another screen, so each block
        // checks a flag and then consumes it in order to act only once.
        super.onResume();

        if (myReader.getIni("welcome_ok").equals("1")) {
            // Moving welcome_ok from 1 to 2 makes the registration check run once; 0, set in
            // onCreate, and 2 both skip it.
            myReader.setIni("welcome_ok","2");

            if (myReader.getIni("weixin_openid").length()<1){
                Intent i = new Intent();
                i.setClass(MainActivity.this, RegistActivity.class);
                startActivity(i);
            }
        }

        // main_jump lets another screen choose which tab to show and refresh on return; it is
        // cleared right after, so a plain resume does not repeat the jump.
        if (myReader.getIni("main_jump").equals("dsr"))
        {
            changeTab(R.id.llChat);
            getCountDown();
        } else if (myReader.getIni("main_jump").equals("zsr"))
        {
            changeTab(R.id.llFriends);
            getCountDownPlus();
        }
        myReader.setIni("main_jump","");

        // Every personal fetch needs this id, so without it nothing is requested and the pages
        // keep their cached content.
        if (myReader.getIni("weixin_openid").length()>0){
            getCountDown();
            getCountDownPlus();
            getCountDownAdd();

            // The profile is filled once per creation, since onCreate resets init_user to 0 and
            // this block sets it to 1.
            if (myReader.getIni("init_user").equals("0"))
            {
                TextView tv_username = (TextView)viewMy.findViewById(R.id.username);
                tv_username.setText(myReader.getIni("nickname"));
                TextView tv_version = (TextView)viewMy.findViewById(R.id.version);
                tv_version.setText("版本号:2.0");
                ImageViewUrl img = (ImageViewUrl)viewMy.findViewById(R.id.portrait);
                img.setImageURL(myReader.getIni("headimage"));

                // An openid longer than one character marks an older account whose items are
                // merged into this one.
                if (myReader.getIni("openid").length()>1){
                    UpdateCountdownOld();
                }

                myReader.setIni("init_user","1");
            }
        }

        // The tip is stored by getVersion's asynchronous reply, so it shows on the first resume
        // after that reply; clearing it prevents a second showing, and a one-character tip is
        // ignored.
        if (myReader.getIni("start_tip").length()>1) {
            myReader.messageBox(myReader.getIni("start_tip"));
            myReader.setIni("start_tip", "");
        }
    }

    /**
     * Finds the tab-bar views and marks the first tab selected by hand, because changeTab
     * deselects icoCurrent and textCurrent first and needs them already set.
     */
    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        linearHome = (LinearLayout) findViewById(R.id.llChat);
        linearPlus = (LinearLayout) findViewById(R.id.llFriends);
        linearAdd = (LinearLayout) findViewById(R.id.llContacts);
        linearMy = (LinearLayout) findViewById(R.id.llSettings);

        linearHome.setOnClickListener(this);
        linearPlus.setOnClickListener(this);
        linearAdd.setOnClickListener(this);
        linearMy.setOnClickListener(this);

        icoHome = (ImageView) findViewById(R.id.ivChat);
        icoPlus = (ImageView) findViewById(R.id.ivFriends);
        icoAdd = (ImageView) findViewById(R.id.ivContacts);
        icoMy = (ImageView) findViewById(R.id.ivSettings);

        textHome = (TextView) findViewById(R.id.tvChat);
        textPlus = (TextView) findViewById(R.id.tvFriends);
        textAdd = (TextView) findViewById(R.id.tvContacts);
        textMy = (TextView) findViewById(R.id.tvSettings);

        icoHome.setSelected(true);
        textHome.setSelected(true);
        icoCurrent = icoHome;
        textCurrent = textHome;

        // A swipe reports the page index, which changeTab handles by restyling the tabs without
        // moving the pager again.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                changeTab(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        btnMenu = (ImageView) findViewById(R.id.menu);
        // The popup menu is built anew on each tap, anchored to the menu button, and its item
        // clicks go to onMenuItemClick.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建弹出式菜单对象
                PopupMenu popup = new PopupMenu(MainActivity.this, v);//第二个参数是绑定的那个view
                // 获取菜单填充器
                MenuInflater inflater = popup.getMenuInflater();
                // 填充菜单
                inflater.inflate(R.menu.menu, popup.getMenu());
                //绑定菜单项的点击事件
                popup.setOnMenuItemClickListener(MainActivity.this);
                // 显示
                popup.show();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The onekey entry switches to the third page and refetches the public list; the other two
        // entries open separate screens.
        switch (menuItem.getItemId()) {
            case R.id.add:
                Intent _intent = new Intent();
                _intent.setClass(MainActivity.this,AddCountdown.class);
                startActivity(_intent);
                break;
            case R.id.nongli:
                Intent _intent2 = new Intent();
                _intent2.setClass(MainActivity.this,AddNongliActivity.class);
                startActivity(_intent2);
                break;
            case R.id.onekey:
                changeTab(R.id.llContacts);
                getCountDownAdd();
                break;
        }
        return false;
    }

    /**
     * Inflates the four pages and hands them to the pager adapter in the order that fixes their
     * indexes.
     */
    private void initData() {
        LayoutInflater inflater = LayoutInflater.from(this);
        viewHome = inflater.inflate(R.layout.home, null);
        viewPlus = inflater.inflate(R.layout.plus, null);
        viewAdd = inflater.inflate(R.layout.add, null);
        viewMy = inflater.inflate(R.layout.my, null);

        views.add(viewHome);
        views.add(viewPlus);
        views.add(viewAdd);
        views.add(viewMy);

        MyViewPagerAdapter adapter = new MyViewPagerAdapter(views);
        viewPager.setAdapter(adapter);
    }

    public void onClick(View v) {
        // Each tab cell reports its own view id, which matches a view-id case in changeTab.
        changeTab(v.getId());
    }

    // flag is either a tab view id or a page index; page indexes only update the tab bar
    private void changeTab(int flag) {

        // The old selection is cleared first, so a flag matching no case leaves no tab selected.
        icoCurrent.setSelected(false);
        textCurrent.setSelected(false);

        // Each view-id case moves the pager and falls through into the matching index case, which
        // paints that tab blue and the other three gray and records it as current. Example: a tap
        // on llFriends calls setCurrentItem(1) and then runs case 1; if the page changed,
        // onPageSelected calls changeTab(1) and the same styling runs again.
        switch (flag) {
            case R.id.llChat:
                viewPager.setCurrentItem(0);
            case 0:
                icoHome.setImageResource(R.drawable.home);
                textHome.setTextColor(Color.rgb(50, 180, 250));
                icoPlus.setImageResource(R.drawable.plus_gray);
                textPlus.setTextColor(Color.rgb(205, 205, 205));
                icoAdd.setImageResource(R.drawable.add_gray);
                textAdd.setTextColor(Color.rgb(205, 205, 205));
                icoMy.setImageResource(R.drawable.my_gray);
                textMy.setTextColor(Color.rgb(205, 205, 205));

                icoHome.setSelected(true);
                icoCurrent = icoHome;
                textHome.setSelected(true);
                textCurrent = textHome;
                break;
            case R.id.llFriends:
                viewPager.setCurrentItem(1);
            case 1:
                icoHome.setImageResource(R.drawable.home_gray);
                textHome.setTextColor(Color.rgb(205, 205, 205));
                icoPlus.setImageResource(R.drawable.plus);
                textPlus.setTextColor(Color.rgb(50, 180, 250));
                icoAdd.setImageResource(R.drawable.add_gray);
                textAdd.setTextColor(Color.rgb(205, 205, 205));
                icoMy.setImageResource(R.drawable.my_gray);
                textMy.setTextColor(Color.rgb(205, 205, 205));

                icoPlus.setSelected(true);
                icoCurrent = icoPlus;
                textPlus.setSelected(true);
                textCurrent = textPlus;
                break;
            case R.id.llContacts:
                viewPager.setCurrentItem(2);
            case 2:
                icoHome.setImageResource(R.drawable.home_gray);
                textHome.setTextColor(Color.rgb(205, 205, 205));
                icoPlus.setImageResource(R.drawable.plus_gray);
                textPlus.setTextColor(Color.rgb(205, 205, 205));
                icoAdd.setImageResource(R.drawable.add);
                textAdd.setTextColor(Color.rgb(50, 180, 250));
                icoMy.setImageResource(R.drawable.my_gray);
                textMy.setTextColor(Color.rgb(205, 205, 205));

                icoAdd.setSelected(true);
                icoCurrent = icoAdd;
                textAdd.setSelected(true);
                textCurrent = textAdd;
                break;
            case R.id.llSettings:
                viewPager.setCurrentItem(3);
            case 3:

                icoHome.setImageResource(R.drawable.home_gray);
                textHome.setTextColor(Color.rgb(205, 205, 205));
                icoPlus.setImageResource(R.drawable.plus_gray);
                textPlus.setTextColor(Color.rgb(205, 205, 205));
                icoAdd.setImageResource(R.drawable.add_gray);
                textAdd.setTextColor(Color.rgb(205, 205, 205));
                icoMy.setImageResource(R.drawable.my);
                textMy.setTextColor(Color.rgb(50, 180, 250));

                icoMy.setSelected(true);
                icoCurrent = icoMy;
                textMy.setSelected(true);
                textCurrent = textMy;
                break;
        }
    }

    /**
     * Redraws both personal pages from the last successful server replies stored under cache_dsr
     * and cache_zsr, with the same steps that getCountDown and getCountDownPlus use; an empty
     * cache leaves that page as it is.
     */
    void ReloadPlus()
    {
        String content = myReader.getIni("cache_dsr");
        TextView fistday ;
        TextView fistinfo ;
        if (content.length()>0)
        {
            SenResponse senResponse = SenUtil.HandleJsonStr(content);
            m_HomeJsonItems.clear();
            m_HomeJsonItems.addAll(senResponse.items);
            fistday = (TextView)viewHome.findViewById(R.id.fistday);
            fistinfo = (TextView)viewHome.findViewById(R.id.fistinfo);
            // An empty item list shows a prompt and a day count of "0" instead of an item.
            if (m_HomeJsonItems.size() == 0)
            {
                fistinfo.setText("哎呀 你没有倒数日\n点击右上角+添加");
                fistday.setText("0");
            } else {
                // The header shows the pinned item if its id is still in the list; a pin id of
                // length 0 or 1, or one no longer present, falls back to index 0. Example: the pin
                // matches the item at position 3, so show_index becomes 3.
                String dsr_top = myReader.getIni("dsr_top");
                int show_index = 0;
                if (dsr_top.length() > 1) {
                    for (int i = 0; i < m_HomeJsonItems.size(); i++) {
                        SenItem _senItem = m_HomeJsonItems.get(i);
                        if (_senItem.Id.equals(dsr_top)) {
                            show_index = i;
                            break;
                        }
                    }
                }
                fistday.setText(m_HomeJsonItems.get(show_index).Day);
                // The font shrinks as the day string grows: 5 characters give size 40, 4 give 50,
                // and any other length gives 60, so "1234" is drawn at 50 and "12" at 60.
                int day_len = m_HomeJsonItems.get(show_index).Day.length();
                if (day_len == 5)
                    fistday.setTextSize(40);
                else if (day_len == 4)
                    fistday.setTextSize(50);
                else
                    fistday.setTextSize(60);
                fistinfo.setText(m_HomeJsonItems.get(show_index).Tip + "\n" + m_HomeJsonItems.get(show_index).Info);
            }
            mHomeAdapter.notifyDataSetChanged();
        }

        // Same steps for the second page, using zsr_top and the _plus header views.
        content = myReader.getIni("cache_zsr");
        if (content.length()>0)
        {
            SenResponse senResponse = SenUtil.HandleJsonStr(content);
            m_PlusJsonItems.clear();
            m_PlusJsonItems.addAll(senResponse.items);
            fistday = (TextView)viewPlus.findViewById(R.id.fistday_plus);
            fistinfo = (TextView)viewPlus.findViewById(R.id.fistinfo_plus);

            if (m_PlusJsonItems.size() == 0)
            {
                fistinfo.setText("哎呦 你没有正数日\n点击右上角+添加");
                fistday.setText("0");
            } else {
                String zsr_top = myReader.getIni("zsr_top");
                int show_index = 0;
                if (zsr_top.length() > 1) {
                    for (int i = 0; i < m_PlusJsonItems.size(); i++) {
                        SenItem _senItem = m_PlusJsonItems.get(i);
                        if (_senItem.Id.equals(zsr_top)) {
                            show_index = i;
                            break;
                        }
                    }
                }

                fistday.setText(m_PlusJsonItems.get(show_index).Day);
                int day_len = m_PlusJsonItems.get(show_index).Day.length();
                if (day_len == 5)
                    fistday.setTextSize(40);
                else if (day_len == 4)
                    fistday.setTextSize(50);
                else
                    fistday.setTextSize(60);
                fistinfo.setText(m_PlusJsonItems.get(show_index).Tip + "\n" + m_PlusJsonItems.get(show_index).Info);
            }
            mPlusAdapter.notifyDataSetChanged();
        }

    }
    /**
     * Fetches the first page's items for weixin_openid and redraws the list and header; the reply
     * is handled in a callback after this method returns.
     */
    private void getCountDown() {

        String url = "https://www.service.example/api/api.php?callfrom=android&type=get_countdown&which=dsr&openid="+myReader.getIni("weixin_openid");
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                SenResponse senResponse = SenUtil.HandleJsonStr(responseBody);
                // Only a RetCode of "0" is cached and shown, so a failed reply keeps the previous
                // cache and list.
                if (!senResponse.RetCode.equals("0")) return;
                // Caching the raw body lets ReloadPlus rebuild this page on the next launch.
                myReader.setIni("cache_dsr",responseBody);
                m_HomeJsonItems.clear();
                m_HomeJsonItems.addAll(senResponse.items);
                TextView fistday = (TextView)viewHome.findViewById(R.id.fistday);
                TextView fistinfo = (TextView)viewHome.findViewById(R.id.fistinfo);

                if (m_HomeJsonItems.size() == 0)
                {
                    fistinfo.setText("哎呀 你没有倒数日\n点击右上角+添加");
                    fistday.setText("0");
                } else {
                    String dsr_top = myReader.getIni("dsr_top");
                    int show_index = 0;
                    if (dsr_top.length()>1) {
                        for (int i = 0; i < m_HomeJsonItems.size(); i++) {
                            SenItem _senItem = m_HomeJsonItems.get(i);
                            if (_senItem.Id.equals(dsr_top)) {
                                show_index = i;
                                break;
                            }
                        }
                    }
                    fistday.setText(m_HomeJsonItems.get(show_index).Day);
                    int day_len = m_HomeJsonItems.get(show_index).Day.length();
                    if (day_len == 5)
                        fistday.setTextSize(40);
                    else if (day_len == 4)
                        fistday.setTextSize(50);
                    else
                        fistday.setTextSize(60);
                    fistinfo.setText(m_HomeJsonItems.get(show_index).Tip+"\n"+m_HomeJsonItems.get(show_index).Info);
                }
                mHomeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error) {
                // Among the list fetches, only this one reports a network failure; the others fail
                // silently.
                myReader.messageBox("网络连接失败，正在缓存数据，请重试刷新");
                super.onFailure(error);
            }
        });

    }

    /**
     * Same as getCountDown for the second page: which=zsr, cached under cache_zsr, pinned through
     * zsr_top, and no failure message.
     */
    private void getCountDownPlus() {

        String url = "https://www.service.example/api/api.php?callfrom=android&type=get_countdown&which=zsr&openid="+myReader.getIni("weixin_openid");
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                SenResponse senResponse = SenUtil.HandleJsonStr(responseBody);
                if (!senResponse.RetCode.equals("0")) return;
                myReader.setIni("cache_zsr",responseBody);
                m_PlusJsonItems.clear();
                m_PlusJsonItems.addAll(senResponse.items);
                TextView fistday = (TextView)viewPlus.findViewById(R.id.fistday_plus);
                TextView fistinfo = (TextView)viewPlus.findViewById(R.id.fistinfo_plus);

                if (m_PlusJsonItems.size() == 0)
                {
                    fistinfo.setText("哎呦 你没有正数日\n点击右上角+添加");
                    fistday.setText("0");
                } else {
                    String zsr_top = myReader.getIni("zsr_top");
                    int show_index = 0;
                    if (zsr_top.length()>1) {
                        for (int i = 0; i < m_PlusJsonItems.size(); i++) {
                            SenItem _senItem = m_PlusJsonItems.get(i);
                            if (_senItem.Id.equals(zsr_top)) {
                                show_index = i;
                                break;
                            }
                        }
                    }

                    fistday.setText(m_PlusJsonItems.get(show_index).Day);
                    int day_len = m_PlusJsonItems.get(show_index).Day.length();
                    if (day_len == 5)
                        fistday.setTextSize(40);
                    else if (day_len == 4)
                        fistday.setTextSize(50);
                    else
                        fistday.setTextSize(60);
                    fistinfo.setText(m_PlusJsonItems.get(show_index).Tip+"\n"+m_PlusJsonItems.get(show_index).Info);
                }
                mPlusAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }
        });

    }

    /**
     * Fetches the public item list with openid=public, so the user's id is not sent.
     */
    private void getCountDownAdd() {

        String url = "https://www.service.example/api/api.php?type=get_countdown&openid=public";
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                Log.d("debug",responseBody);
                SenResponse senResponse = SenUtil.HandleJsonStr(responseBody);
                if (!senResponse.RetCode.equals("0")) return;
                // The field is replaced by the parsed list and a new adapter is set, so the click
                // listener, which reads the field at tap time, indexes the list now on screen.
                m_AddJsonItems = senResponse.items;
                mAddAdapter = new AddItemAdapter(MainActivity.this,m_AddJsonItems);
                lv_list_add.setAdapter(mAddAdapter);
                lv_list_add.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,long id){
                        SenItem senItem = m_AddJsonItems.get(position);
                        // A tap passes only the item's title and info to SendAdd.
                        SendAdd(senItem.Title,senItem.Info);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }
        });

    }

    /**
     * Compares this build's VERSION_NAME with the server's Version; any difference, not only a
     * newer one, starts the update prompt.
     */
    private void getVersion() {
        String url = "https://www.service.example/api/api.php?&type=get_android_version";
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                SenResponse senResponse = SenUtil.HandleJsonStr(responseBody);
                if (!senResponse.RetCode.equals("0")) return;
                // Saved for onResume, which shows it once and clears it.
                myReader.setIni("start_tip",senResponse.Tip);

                if (!BuildConfig.VERSION_NAME.equals(senResponse.Version)) {
                    //版本更新
                    mUpdateManger = new UpdateManger(MainActivity.this,getExternalCacheDir().getPath()+"/");
                    mUpdateManger.updateMsg = senResponse.Title;
                    mUpdateManger.apkUrl = senResponse.Url;
                    mUpdateManger.checkUpdateInfo();
                }
            }
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }
        });

    }

    /**
     * URL-encodes each value before appending it; the reply's Info tells which page the new item
     * belongs to, and that tab is opened and refetched. Example: Info "zsr" switches to the second
     * tab and calls getCountDownPlus, while any value other than "dsr" or "zsr" only shows an
     * error message.
     */
    void SendAdd(String title,String info)
    {
        String url = "https://www.service.example/api/api.php?type=send_countdown&openid="+myReader.toURLEncoded(myReader.getIni("weixin_openid"));
        url += "&title="+ myReader.toURLEncoded(title);
        url += "&info="+ myReader.toURLEncoded(info);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                SenResponse senResponse = SenUtil.HandleJsonStr(responseBody);
                if (!senResponse.RetCode.equals("0"))
                {
                    myReader.messageBox(senResponse.Message);
                    return;
                }
                if (senResponse.Info.equals("dsr"))
                {
                    changeTab(R.id.llChat);
                    getCountDown();
                    myReader.messageBox("恭喜您，设置倒数日成功");
                } else if (senResponse.Info.equals("zsr"))
                {
                    changeTab(R.id.llFriends);
                    getCountDownPlus();
                    myReader.messageBox("恭喜您，设置正数日成功");
                } else {
                    myReader.messageBox("保存失败，未知错误");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                myReader.messageBox("保存失败，当前无网络连接");
            }
        });
    }

    /**
     * Asks the service to delete the item with this id, then refetches both lists after any reply,
     * so both pages match the server whether or not the delete succeeded.
     */
    void SendDel(String id)
    {
        String url = "https://www.service.example/api/api.php?type=del_countdown&openid="+myReader.toURLEncoded(myReader.getIni("weixin_openid"));
        url += "&id="+myReader.toURLEncoded(id);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                SenResponse senResponse = SenUtil.HandleJsonStr(responseBody);
                if (senResponse.RetCode.equals("0"))
                {
                    myReader.messageBox("已删除该目标日");
                }else
                    myReader.messageBox(senResponse.Message);
                getCountDown();
                getCountDownPlus();

            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                myReader.messageBox("保存失败，当前无网络连接");
            }
        });
    }

    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event){
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the user to the home screen instead of finishing, so this activity and
            // its loaded lists stay alive; returning true stops the default back handling.
            Intent i = new Intent(Intent.ACTION_MAIN);

            i.addCategory(Intent.CATEGORY_HOME);

            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

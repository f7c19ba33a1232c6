/*
 * Checks the main screen as the user sees it. The tests cover the start-up order from cached list
 * to welcome to sign-in, WeChat sign-in, the update offer and download, the large nearest or
 * pinned entry of both lists, tab switching, detail, delete, the My tab with logout, entries
 * moving from an old account, and the back key. Each test sets ini keys and server entries before
 * launch and polls with until() while requests and threads finish. It reads results from the
 * views, the ini store, the latest toast or the intents the host saw leave the app.
 */
package com.ralmetix.countdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import stubs.ApiServer;
import stubs.WeChat;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsCachedEntriesThenWelcomeThenSignIn() {
        // cache_dsr holds the last countdown reply as raw JSON, so the list is shown at once,
        // before the welcome screen and before any network reply.
        ini.setIni("cache_dsr", "{\"RetCode\":\"0\",\"items\":[{\"Id\":\"77\",\"Title\":\"旅行\",\"Day\":\"12\",\"Tip\":\"距离旅行还有\",\"Info\":\"2027-01-01\"}]}");
        launch();
        assertEquals("12", text(main.viewHome, R.id.fistday));
        // The large info line joins the entry's Tip and Info with a newline.
        assertEquals("距离旅行还有\n2027-01-01", text(main.viewHome, R.id.fistinfo));
        until(() -> host.top() instanceof WelcomeActivity);
        // No weixin_openid is stored, so once the welcome screen is gone the main screen sends the
        // user to sign in.
        until(() -> host.top() instanceof RegistActivity);
    }

    @Test
    public void signInWithWeChatStoresTheUserAndCancelShowsItsMessage() {
        launch();
        until(() -> host.top() instanceof RegistActivity);
        // errCode sets the result that WeChat returns for the next sign-in request.
        WeChat.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        host.top().findViewById(R.id.weixin_login).performClick();
        until(() -> toast().equals("用户取消") && host.top() instanceof RegistActivity);
        // A cancelled sign-in stores no openid, so the sign-in screen stays open.
        assertEquals("", ini.getIni("weixin_openid"));

        WeChat.errCode = BaseResp.ErrCode.ERR_OK;
        host.top().findViewById(R.id.weixin_login).performClick();
        // With ERR_OK the openid is stored, RegistActivity's onResume sees it and closes, and the
        // My tab then shows the nickname.
        until(() -> host.top() == main && text(main.viewMy, R.id.username).length() > 0);
        assertEquals(WeChat.OPENID, ini.getIni("weixin_openid"));
        assertEquals("微信用户", text(main.viewMy, R.id.username));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // A server version of 2.1 against the app's 2.0 triggers the offer, and the finally
        // restores 2.0 so that later tests see no update.
        ApiServer.version.setProperty("Version", "2.1");
        try {
            launch();
            until(() -> ShadowAlertDialog.getLatestDialog() != null);
        } finally {
            ApiServer.version.setProperty("Version", "2.0");
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // host.outside collects the intents that leave the app, here the installer's ACTION_VIEW.
        until(() -> !host.outside.isEmpty());
        Intent install = host.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file must match the served apk byte for byte, so only a complete download
        // passes.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/countdown.apk")), Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void listsShowTheirEntriesWithTheNearestLarge() {
        // The entries 10 and 3 days ahead go to the countdown list, and the one 5 days back goes
        // to the elapsed list.
        user("考试", 10, "生日", 3, "入职", -5);
        launchLoaded();
        // The nearest countdown, 3 days, is the large one, and the list below still counts both
        // countdown entries.
        assertEquals("3", text(main.viewHome, R.id.fistday));
        assertEquals("距离生日还有\n" + LocalDate.now().plusDays(3), text(main.viewHome, R.id.fistinfo));
        assertEquals(2, ((ListView) main.viewHome.findViewById(R.id.countdown_list)).getAdapter().getCount());
        assertEquals("5", text(main.viewPlus, R.id.fistday_plus));
        // An elapsed entry shows its days without a sign, 5 for -5, and its tip is the title
        // followed by 已经.
        assertEquals("入职已经", text(row(main.viewPlus, R.id.countdown_list_plus, 0), R.id.tip));
    }

    @Test
    public void tabsSwitchByTapAndBySwipe() {
        launch();
        ViewPager pager = main.findViewById(R.id.viewPager);
        main.findViewById(R.id.llFriends).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The selected tab label turns rgb(50, 180, 250) and the others rgb(205, 205, 205),
        // whether the page changes by a tap or by setCurrentItem.
        assertEquals(Color.rgb(50, 180, 250), ((TextView) main.findViewById(R.id.tvFriends)).getCurrentTextColor());
        pager.setCurrentItem(3);
        assertEquals(Color.rgb(50, 180, 250), ((TextView) main.findViewById(R.id.tvSettings)).getCurrentTextColor());
        assertEquals(Color.rgb(205, 205, 205), ((TextView) main.findViewById(R.id.tvFriends)).getCurrentTextColor());
    }

    @Test
    public void pinnedEntryShowsLargeAndAPinNoLongerListedFallsBackToTheFirst() {
        user("生日", 3, "考试", 10, "入职", -5, "毕业", -30);
        // No entry has the pinned Id 999999, so the elapsed list falls back to its first entry and
        // shows 5 days, not 毕业's 30.
        ini.setIni("zsr_top", "999999");
        launchLoaded();
        assertEquals("5", text(main.viewPlus, R.id.fistday_plus));
        ListView list = main.viewHome.findViewById(R.id.countdown_list);
        // Long-pressing position 1, the 10-day entry behind the 3-day one, asks whether to pin it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确认置顶", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(main.viewHome, R.id.fistday).equals("10"));
        // Pinning stores the entry's Id under dsr_top in the ini store, where the next start also
        // finds it.
        assertEquals(main.m_HomeJsonItems.get(1).Id, ini.getIni("dsr_top"));
    }

    @Test
    public void tappingAnEntryOpensItsDetail() {
        user("生日", 3);
        launchLoaded();
        main.viewHome.<ListView>findViewById(R.id.countdown_list).performItemClick(null, 0, 0);
        until(() -> host.top() instanceof DetailCountdownActivity);
        DetailCountdownActivity detail = (DetailCountdownActivity) host.top();
        assertEquals("生日", text(detail.getWindow().getDecorView(), R.id.detail_title));
        assertEquals("3", text(detail.getWindow().getDecorView(), R.id.detail_day));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.detail_week).startsWith("星期"));
        // The detail screen shows the server's Week, which starts with 星期, over a default
        // background of #32B4FA.
        assertEquals(Color.parseColor("#32B4FA"), ((ColorDrawable) detail.findViewById(R.id.detail_background).getBackground()).getColor());
        detail.findViewById(R.id.button_left).performClick();
        until(() -> host.top() == main);
    }

    @Test
    public void deleteRemovesTheEntry() {
        user("生日", 3);
        launchLoaded();
        row(main.viewHome, R.id.countdown_list, 0).findViewById(R.id.del).performClick();
        until(() -> main.m_HomeJsonItems.isEmpty());
        assertEquals("已删除该目标日", toast());
        // After the delete reply the list reloads empty, and the large area shows the empty-list
        // hint.
        assertEquals("哎呀 你没有倒数日\n点击右上角+添加", text(main.viewHome, R.id.fistinfo));
    }

    @Test
    public void myTabShowsTheUserAndLogsOut() {
        user();
        // nickname and headimage are read from the ini store, so writing them before launch takes
        // the place of an earlier sign-in.
        ini.setIni("nickname", "小明");
        ini.setIni("headimage", "https://www.countdown-app.example/api/head.png");
        launchLoaded();
        assertEquals("小明", text(main.viewMy, R.id.username));
        assertEquals("版本号:2.0", text(main.viewMy, R.id.version));
        ImageViewUrl portrait = main.viewMy.findViewById(R.id.portrait);
        // The portrait downloads on its own thread, so the test waits until a bitmap has been set.
        until(() -> portrait.getDrawable() instanceof BitmapDrawable);
        main.findViewById(R.id.llSettings).performClick();
        main.viewMy.findViewById(R.id.login_out).performClick();
        // Logging out clears weixin_openid and finishes the main screen.
        assertTrue(main.isFinishing());
        assertEquals("", ini.getIni("weixin_openid"));
    }

    @Test
    public void entriesOfTheOldAccountMoveToTheSignedInOne() {
        ApiServer.add("old-device-id", "纪念日", LocalDate.now().plusDays(20));
        ini.setIni("openid", "old-device-id");
        user();
        launchLoaded();
        // An entry stored under the old openid key is moved to the signed-in account, so it
        // appears in the new user's countdown list.
        until(() -> titles(main.m_HomeJsonItems).contains("纪念日"));
    }

    @Test
    public void backKeyGoesToTheHomeScreen() {
        launch();
        // Back on the main screen sends a HOME intent instead of finishing, so the app stays
        // running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> !host.outside.isEmpty());
        assertTrue(host.outside.get(0).hasCategory(Intent.CATEGORY_HOME));
    }
}

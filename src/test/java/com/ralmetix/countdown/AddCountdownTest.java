/*
 * Drives the add and edit screens through the running app. Each test signs a user in with user(),
 * starts the app and reaches a screen from the main menu, the detail screen or the one-key-add
 * tab. It then fills in the title and date, taps the right button and checks three things: what
 * ApiServer last received, which list and tab the entry reaches, and the latest toast. until()
 * polls the host, so the network round trips end before the assertions run.
 */
package com.ralmetix.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

import stubs.ApiServer;
import stubs.NongliServer;

public class AddCountdownTest extends AppTest {

    /** Opens a screen from the main screen's menu. */
    Activity open(int itemId, Class<? extends Activity> screen) {
        menu(itemId);
        until(() -> screen.isInstance(host.top()));
        return host.top();
    }

    /**
     * DatePicker counts months from 0 to 11 and LocalDate from 1 to 12, hence the minus one; for
     * example, 7 March 2020 becomes updateDate(2020, 2, 7).
     */
    void fill(Activity screen, String title, LocalDate date) {
        ((EditText) screen.findViewById(R.id.title)).setText(title);
        ((DatePicker) screen.findViewById(R.id.datePicker)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    @Test
    public void addSendsThePaddedDateAndJumpsToItsTab() {
        user();
        launchLoaded();
        Activity add = open(R.id.add, AddCountdown.class);
        // The first tap has an empty title and must be refused with the empty-title toast.
        add.findViewById(R.id.button_right).performClick();
        assertEquals("客官，标题不能为空！", toast());
        fill(add, "毕业", LocalDate.of(2020, 3, 7));
        add.findViewById(R.id.button_right).performClick();
        until(() -> host.top() == main && titles(main.m_PlusJsonItems).contains("毕业"));
        // The picker held month 2 (zero-based) and day 7, yet the sent info is 2020-03-07, so
        // month and day go out zero-padded to two digits.
        assertEquals("2020-03-07", ApiServer.lastRequest.get("send_countdown").get("info"));
        // A 2020 date lies in the past, so 毕业 lands in the elapsed-days list and the main screen
        // shows page 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("恭喜您，设置正数日成功", toast());
    }

    @Test
    public void aReplyThatIsNotSuccessShowsItsMessage() {
        launch();
        until(() -> host.top() instanceof RegistActivity);
        // No openid was stored, so the app opened sign-in; backing out reaches the main screen
        // with no user signed in.
        host.top().onBackPressed();
        until(() -> host.top() == main);
        Activity add = open(R.id.add, AddCountdown.class);
        fill(add, "生日", LocalDate.now().plusDays(3));
        add.findViewById(R.id.button_right).performClick();
        // The server refuses the add without a user, its Message 请先登录 is toasted, and the add
        // screen stays open for another try.
        until(() -> toast().equals("请先登录"));
        assertTrue(host.top() instanceof AddCountdown);
    }

    @Test
    public void editFromTheDetailScreenChangesTheEntry() {
        // The only entry lies three days ahead, so it is row 0 of the countdown list.
        user("生日", 3);
        launchLoaded();
        main.viewHome.<ListView>findViewById(R.id.countdown_list).performItemClick(null, 0, 0);
        until(() -> host.top() instanceof DetailCountdownActivity);
        host.top().findViewById(R.id.button_right).performClick();
        until(() -> host.top() instanceof AddCountdown);
        Activity edit = host.top();
        // Reached from the detail screen, the add screen labels its button 修改 and starts from the
        // stored title and date.
        assertEquals("修改", ((TextView) edit.findViewById(R.id.button_right)).getText().toString());
        assertEquals("生日", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        DatePicker picker = edit.findViewById(R.id.datePicker);
        // DatePicker's getMonth is zero-based, hence the plus one before comparing.
        assertEquals(LocalDate.now().plusDays(3), LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        fill(edit, "妈妈生日", LocalDate.now().plusDays(8));
        edit.findViewById(R.id.button_right).performClick();
        until(() -> host.top() == main && titles(main.m_HomeJsonItems).equals(List.of("妈妈生日")));
        // Day is counted by the server from today, so moving the date eight days ahead changes it
        // from 3 to 8.
        assertEquals("8", main.m_HomeJsonItems.get(0).Day);
        assertEquals("恭喜您，修改成功", toast());
    }

    @Test
    public void lunarDateAddsTheSolarDateOfTheLatestLookupAndNoneWhenItFails() {
        user();
        launchLoaded();
        Activity nongli = open(R.id.nongli, AddNongliActivity.class);
        TextView detail = nongli.findViewById(R.id.detail);
        // The screen looks up its starting date as it opens, and waiting for that result keeps it
        // from mixing with the replies below.
        until(() -> detail.getText().length() > 0);
        // the reply for the first day comes last, and is dropped
        NongliServer.heldDay = "1";
        try {
            fill(nongli, "春节", LocalDate.of(2026, 1, 1));
            fill(nongli, "春节", LocalDate.of(2026, 1, 2));
            // Lunar day 2 of 2026 is 2026-02-18, one day after the 2026-02-17 that day 1 gives
            // later in this test.
            until(() -> detail.getText().toString().contains("公历2026年2月18日"));
        } finally {
            NongliServer.heldDay = null;
        }
        // settle waits until no app thread is left, so the held day-1 reply has arrived; the
        // detail must still show the day-2 date, because a reply to an older lookup does not
        // replace the latest one.
        settle();
        until(() -> true);
        assertTrue(detail.getText().toString().contains("公历2026年2月18日"));
        // 2026's lunar twelfth month has 29 days: that reply has no item0, and no date is sent
        fill(nongli, "春节", LocalDate.of(2026, 12, 30));
        // The lookup request carries the lunar day as n_day, so waiting for 30 makes sure the
        // failing lookup went out before the save is tried.
        until(() -> "30".equals(ApiServer.lastRequest.get("").get("n_day")));
        nongli.findViewById(R.id.button_right).performClick();
        // Saving is refused while the latest lookup found no date, and the detail keeps the
        // earlier date instead of clearing it.
        assertEquals("保存失败，日期未查到", toast());
        assertTrue(detail.getText().toString().contains("公历2026年2月18日"));
        fill(nongli, "春节", LocalDate.of(2026, 1, 1));
        until(() -> detail.getText().toString().contains("公历2026年2月17日"));
        nongli.findViewById(R.id.button_right).performClick();
        until(() -> host.top() == main && titles(main.m_PlusJsonItems).contains("春节"));
        // Unlike the manual add, this path sends the looked-up solar date without padding, as
        // 2026-2-17.
        assertEquals("2026-2-17", ApiServer.lastRequest.get("send_countdown").get("info"));
    }

    @Test
    public void oneKeyAddAddsTheTappedPublicEntry() {
        user();
        launchLoaded();
        // llContacts switches to the one-key-add page, whose list fills from the server's public
        // entries.
        main.findViewById(R.id.llContacts).performClick();
        ListView list = main.viewAdd.findViewById(R.id.countdown_list_add);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        String title = ((SenItem) list.getAdapter().getItem(0)).Title;
        list.performItemClick(null, 0, 0);
        // Either list may receive the entry, since its date decides whether it counts down or
        // counts elapsed days.
        until(() -> titles(main.m_HomeJsonItems).contains(title) || titles(main.m_PlusJsonItems).contains(title));
    }
}

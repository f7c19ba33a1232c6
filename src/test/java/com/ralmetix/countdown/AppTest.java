package com.ralmetix.countdown;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.ApiServer;
import stubs.Host;

/** The app as its user runs it: started from the launcher by the host stand-in, against the servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    final IniReader ini = new IniReader(app, app.getFilesDir().getPath());
    final Host host = new Host();
    MainActivity main;

    // Not @BeforeClass: the servers' TLS must be set up after Robolectric has installed its provider
    @Before
    public void servers() throws Exception {
        ApiServer.start();
    }

    /** Lets the requests and downloads that this test started end in it, not in the next one. */
    @After
    public void settle() {
        host.until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.loopj")
                        || frame.getClassName().startsWith("com.ralmetix"))));
    }

    /** Signs in, as an earlier run did, a new user holding these entries: title, days from today, ... */
    void user(Object... entries) {
        String openid = "o" + UUID.randomUUID();
        for (int i = 0; i < entries.length; i += 2) {
            ApiServer.add(openid, (String) entries[i], LocalDate.now().plusDays((Integer) entries[i + 1]));
        }
        ini.setIni("weixin_openid", openid);
    }

    MainActivity launch() {
        main = (MainActivity) host.launch();
        return main;
    }

    /** Starts the app and waits until the welcome screen has gone and both lists have loaded. */
    MainActivity launchLoaded() {
        launch();
        until(() -> host.top() == main && text(main.viewHome, R.id.fistinfo).length() > 0
                && text(main.viewPlus, R.id.fistinfo_plus).length() > 0);
        return main;
    }

    void until(java.util.function.BooleanSupplier done) {
        assertTrue("timed out with " + host.top() + " on top", host.until(done));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static List<String> titles(List<SenItem> items) {
        List<String> titles = new ArrayList<>();
        for (SenItem item : items) titles.add(item.Title);
        return titles;
    }

    /** Opens the main screen's popup menu and taps one item. */
    void menu(int itemId) {
        main.findViewById(R.id.menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The row view that a list shows at this position. */
    static View row(View page, int listId, int position) {
        ListView list = page.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }
}

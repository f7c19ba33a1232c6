/*
 * Stand-in for starting the app on a device: with the servers of stubs/ up, Robolectric as the host
 * starts the launcher activity, lets the welcome screen run its course, signs in through RegistActivity
 * and the WeChat stand-in, then prints what each tab of the main screen shows. Run by the README's
 * start command; not part of the test run.
 */
package stubs;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    Activity main;

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Host host = new Host();
        main = host.launch();
        host.until(() -> host.top().findViewById(id("weixin_login")) != null);
        host.top().findViewById(id("weixin_login")).performClick();
        host.until(() -> host.top() == main && text(main, "fistinfo").length() > 0 && text(main, "fistinfo_plus").length() > 0);
        System.out.println("\n==== " + main.getTitle() + " ====  提示: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Tabs: " + text(main, "tvChat") + " | " + text(main, "tvFriends") + " | "
                + text(main, "tvContacts") + " | " + text(main, "tvSettings"));
        for (String tab : new String[] {"", "_plus"}) {
            System.out.println("\n[" + (tab.isEmpty() ? text(main, "tvChat") : text(main, "tvFriends")) + "] "
                    + text(main, "fistday" + tab) + "  " + text(main, "fistinfo" + tab).replace("\n", " / "));
            ListView list = main.findViewById(id("countdown_list" + tab));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  - " + text(row, "tip") + " " + text(row, "day") + " 天  " + text(row, "info"));
            }
        }
        main.findViewById(id("llSettings")).performClick();
        host.until(() -> text(main, "username").length() > 0);
        System.out.println("\n[" + text(main, "tvSettings") + "] " + text(main, "username") + "  " + text(main, "version") + "\n");
    }

    int id(String name) {
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    String text(Activity activity, String name) {
        return text(activity.getWindow().getDecorView(), name);
    }

    String text(View root, String name) {
        TextView view = root.findViewById(id(name));
        return view == null ? "" : view.getText().toString();
    }
}

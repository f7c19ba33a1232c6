/*
 * Stand-in for the Android host's activity manager under Robolectric: it starts each activity the app
 * asks for, hands requests for WeChat to the WeChat stand-in, brings the screen below back when the
 * one on top finishes, and keeps what goes outside the app (home screen, installer) in `outside`.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the launcher activity named in the manifest, as Android does when the user taps the app. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(type, intent).setup());
            return top();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the app until done holds, starting and closing screens as asked; false after 60 s without. */
    public boolean until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(WeChat.PACKAGE)) {
                next = WeChat.answer(next);
            }
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
            } else if (next != null) {
                outside.add(next);
            } else if (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            } else if (done.getAsBoolean()) {
                return true;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return false;
    }
}

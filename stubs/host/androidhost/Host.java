package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host's part, under Robolectric: it runs the main looper, starts the
 * activities that the app asks for (the one on top has the window focus), and destroys those that
 * finish, giving the focus back to the one below. Intents for other apps are only recorded.
 */
public class Host {
    /// Every intent that the app started, in order
    public final List<Intent> started = new ArrayList<>();
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();

    public Activity start(Class<? extends Activity> activityClass, Intent intent) {
        if (!stack.isEmpty()) {
            stack.peek().windowFocusChanged(false).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.push(controller);
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /// Recreates the activity on top, as a rotation of the device does.
    public Activity recreate() {
        return stack.peek().recreate().get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /// One turn: runs what is posted to the main looper, starts the activities asked for, destroys the finished ones.
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent);
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    start(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean wasOnTop = controller == stack.peek();
                stack.remove(controller);
                if (wasOnTop) {
                    controller.windowFocusChanged(false).pause();
                }
                controller.stop().destroy();
                if (wasOnTop && !stack.isEmpty()) {
                    stack.peek().resume().windowFocusChanged(true);
                }
            }
        }
    }

    /// Runs turns until the condition holds, for ten seconds at most; tells whether it holds.
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        step();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            step();
        }
        return condition.getAsBoolean();
    }
}

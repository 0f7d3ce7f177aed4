package ralvilin.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralvilin.popup.function.AppSession;
import server.PopupServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app on its host, pointed at an in-process server stand-in; waits for its background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class PopupTestCase {

    protected static PopupServer server;
    protected Context app;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = PopupServer.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        AppSession.setStringPref(app, "DYNAMIC_URL", server.url());
    }

    /** The app keeps its session in statics; a new test is a new install. */
    @After
    public void resetSession() throws Exception {
        for (String name : new String[]{"instance", "activateTask", "sendMessageTask", "updatesTask"}) {
            Field field = AppSession.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        AppSession.enabled = true;
        AppSession.lastError = null;
    }

    /** Runs the main looper until the condition holds, giving background tasks time to answer. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

package ralvilin.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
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
    private static int users;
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

    /** Posts a command to the server as the device with this UUID, as the app does; the reply's text. */
    protected static String call(String uuid, String cmd, String... fields) throws IOException {
        StringBuilder body = new StringBuilder("locale=en&UUID=").append(URLEncoder.encode(uuid, "UTF-8"));
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/api?cmd=" + cmd).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            return reply.toString("UTF-8");
        }
    }

    /** Signs a new user up on the device with this UUID; the user's id. */
    protected static String signUp(String uuid, String firstName, String lastName) throws Exception {
        String reply = call(uuid, "SignUp", "email", firstName.toLowerCase() + (++users) + "@example.com",
                "password", "e10adc3949ba59abbe56e057f20f883e", "firstName", firstName, "lastName", lastName);
        return new org.json.JSONObject(reply).getString("userid");
    }

    /** Another person, on a device of their own: {uuid, userid}. */
    protected static String[] otherUser(String firstName) throws Exception {
        String uuid = UUID.randomUUID().toString();
        return new String[]{uuid, signUp(uuid, firstName, "Other")};
    }

    /** Signs this device up and stores the user as the app's sign-in does; the user's id. */
    protected String signInApp(String firstName, String lastName) throws Exception {
        String userid = signUp(AppSession.getInstance(app).uuid, firstName, lastName);
        AppSession.setBoolPref(app, "LogedIn", true);
        AppSession.setBoolPref(app, "howItWorksHasShow", true);
        AppSession.setStringPref(app, "userid", userid);
        AppSession.setUserFirstName(app, firstName);
        AppSession.setUserLastName(app, lastName);
        AppSession.setUserName(app, firstName + " " + lastName);
        return userid;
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

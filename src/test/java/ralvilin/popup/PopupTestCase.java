/*
 * Base class for end-to-end tests that run the real app under Robolectric against an in-process
 * PopupServer. InstalledApp starts the server and video site once per JVM and stores the server
 * URL before PopupApp.onCreate runs. waitForStart then holds each test until the app's device
 * registration has finished, and resetSession clears AppSession's statics afterwards. The helpers
 * either act on the server directly as other devices or drive the app itself, and waitFor pumps
 * the main looper between checks.
 */
package ralvilin.popup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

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

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ralvilin.popup.function.AppSession;
import ralvilin.popup.main.PopupApp;
import server.PopupServer;
import server.VideoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app on its host, pointed at an in-process server stand-in; waits for its background work. */
@RunWith(PopupTestRunner.class)
@Config(application = PopupTestCase.InstalledApp.class)
public abstract class PopupTestCase {

    /**
     * Shared by every test in the JVM: it is started lazily by InstalledApp and never stopped
     * here, so all tests talk to one server and see each other's data.
     */
    protected static PopupServer server;
    /**
     * Counts sign-ups across all tests so each generated email is unique; the third user created
     * with the name Bob, for example, gets bob3 as the local part.
     */
    private static int users;
    /**
     * Set for each test in waitForStart.
     */
    protected Context app;

    /** The app as installed here: its server preference points at the stand-in before it first starts. */
    public static class InstalledApp extends PopupApp {
        @Override
        public void onCreate() {
            try {
                // Only the first application created starts the servers; later tests reuse them
                // because the field is static.
                if (server == null) {
                    server = PopupServer.start(0);
                    VideoSite.start(server.url());
                }
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a startup failure is rethrown
                // unchecked and the app never starts without a server.
                throw new RuntimeException(e);
            }
            AppSession.setStringPref(this, "DYNAMIC_URL", server.url());
            super.onCreate();
        }
    }

    /** Lets the device registration the app sends at start answer before the test goes on. */
    @Before
    public void waitForStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Read by reflection because the field is not public; it lives on the AppSession instance,
        // so get receives getInstance(app).
        Field task = AppSession.class.getDeclaredField("registerDeviceTask");
        task.setAccessible(true);
        waitFor(() -> {
            try {
                AsyncTask<?, ?, ?> registration = (AsyncTask<?, ?, ?>) task.get(AppSession.getInstance(app));
                // A null task counts as done, so a start that never registers does not hold up the
                // test.
                return registration == null || registration.getStatus() == AsyncTask.Status.FINISHED;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The app keeps its session in statics; a new test is a new install. */
    @After
    public void resetSession() throws Exception {
        // These are static fields, as field.set(null, ...) requires; clearing them keeps one
        // test's session and tasks from reaching the next.
        for (String name : new String[]{"instance", "activateTask", "sendMessageTask", "updatesTask"}) {
            Field field = AppSession.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The static flags go back to the values a fresh test expects.
        AppSession.enabled = true;
        AppSession.lockedChatSenderId = null;
    }

    /** Posts a command to the server as the device with this UUID, as the app does; the reply's text. */
    protected static String call(String uuid, String cmd, String... fields) throws IOException {
        // locale and UUID always come first; the fields are name/value pairs whose values are
        // URL-encoded but whose names are sent as given, so call(u, "X", "a", "b c") posts
        // locale=en&UUID=u&a=b+c.
        StringBuilder body = new StringBuilder("locale=en&UUID=").append(URLEncoder.encode(uuid, "UTF-8"));
        // An odd number of fields makes fields[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // cmd goes into the query string without encoding.
        HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/api?cmd=" + cmd).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status, so a failed command fails the test
        // instead of returning the error body.
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            // Decoded as UTF-8 whatever charset the reply declares.
            return reply.toString("UTF-8");
        }
    }

    /** Signs a new user up on the device with this UUID; the user's id. */
    protected static String signUp(String uuid, String firstName, String lastName) throws Exception {
        // Every user gets the same fixed password value; the email is the lowercased first name
        // plus the running counter.
        String reply = call(uuid, "SignUp", "email", firstName.toLowerCase() + (++users) + "@example.com",
                "password", "e14fcd72fc01736928c70c08a0328de5", "firstName", firstName, "lastName", lastName);
        // A reply without userid throws JSONException, which fails the test.
        return new org.json.JSONObject(reply).getString("userid");
    }

    /** Gives the user on the device with this UUID a 24x24 photo, as the profile screen uploads it; its URL. */
    protected static String uploadPhoto(String uuid) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Only the size matters, because showsBitmap checks for a width of 24.
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", png);
        return new org.json.JSONObject(callWithFile(uuid, "UploadUserImage", "Photo", png.toByteArray())).getString("imageURL");
    }

    /** Posts a command with one file part as the app's forms send it (multipart); the reply's text. */
    protected static String callWithFile(String uuid, String cmd, String part, byte[] file, String... fields) throws IOException {
        MultipartEntity entity = new MultipartEntity();
        // UUID is a plain part placed ahead of the fields and built without an explicit charset,
        // while the fields are marked UTF-8.
        entity.addPart("UUID", new StringBody(uuid));
        for (int i = 0; i < fields.length; i += 2) {
            entity.addPart(fields[i], new StringBody(fields[i + 1], StandardCharsets.UTF_8));
        }
        // The file part always has the filename upload and ByteArrayBody's default content type.
        entity.addPart(part, new ByteArrayBody(file, "upload"));
        HttpPost post = new HttpPost(server.url() + "/api?cmd=" + cmd);
        post.setEntity(entity);
        // A new DefaultHttpClient serves each call; any status returns its body as text, and only
        // a transport failure throws.
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
    }

    /** Checks that the app started a player on the itag 18 stream the video site's watch page lists; the stream. */
    protected String playedStream(String videoId) throws IOException {
        // A one-element array lets the lambda store the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        // Takes the first activity started, whatever it is, so a test must consume any earlier
        // starts before calling this.
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("video/*", started[0].getType());
        // The watch page for the id must list the started URL, URL-encoded, as its itag 18 entry.
        String page = fetch("https://www.youtube.com/watch?v=" + videoId);
        assertTrue(page.contains("itag=18&url=" + URLEncoder.encode(started[0].getDataString(), "UTF-8")));
        // Returns the stream body itself so callers can compare its content.
        return fetch(started[0].getDataString());
    }

    /** Whether the image view shows a loaded picture this wide (the photos uploaded here: 24; the video site's thumbnails: 480). */
    protected static boolean showsBitmap(ImageView view, int width) {
        // False for any drawable other than a BitmapDrawable, and for no drawable at all.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
    }

    protected static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body as UTF-8; an error status throws from openStream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another person, on a device of their own: {uuid, userid}. */
    protected static String[] otherUser(String firstName) throws Exception {
        // A random UUID makes this device distinct from the app's own, so the server keeps this
        // user apart.
        String uuid = UUID.randomUUID().toString();
        return new String[]{uuid, signUp(uuid, firstName, "Other")};
    }

    /** Signs this device up and stores the user as the app's sign-in does; the user's id. */
    protected String signInApp(String firstName, String lastName) throws Exception {
        // Uses the app's own UUID so the server ties the new user to this device.
        String userid = signUp(AppSession.getInstance(app).uuid, firstName, lastName);
        // Sets the same preferences a sign-in would, including marking the how-it-works screen as
        // shown, so screens open as for a returning user.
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
        // Fifteen seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here on timeout.
                fail("timed out");
            }
            // Idle runs the work posted to the main thread, such as AsyncTask results, before the
            // next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads real time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs whatever the final step posted, so the UI reflects it when waitFor
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a push with this link; the service the receiver starts handles it on its worker thread. */
    protected void push(String link) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Popup").putExtra("message", "Bob wrote to you").putExtra("l", link));
        // Idle delivers the broadcast; the assert that follows checks that the receiver asked for
        // GcmIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(ralvilin.popup.push.GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the service is built from the
        // captured intent and given one command.
        Robolectric.buildIntentService(ralvilin.popup.push.GcmIntentService.class, started).create().startCommand(0, 1);
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        // Each call removes the intent it returns from Robolectric's queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's explicit component, so an intent without one throws
        // NullPointerException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

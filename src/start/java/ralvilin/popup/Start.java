/*
 * Drives a full cold start under Robolectric. It resolves a server URL and stores it before the
 * first activity is built, starts the launcher activity, and advances the main looper so
 * background registration can reach the server. It then prints the visible texts and the stored
 * categories preference and writes a PNG of the decor view. The local server starts only when no
 * popup.server property is given, and only then is it stopped at the end.
 */
package ralvilin.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ralvilin.popup.function.AppSession;
import server.PopupServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a device would, with Robolectric playing the host: points the DYNAMIC_URL preference at the
 * server (-Dpopup.server=URL, or a server stand-in started here), launches the manifest's launcher activity, prints the
 * texts on the screen and writes a screenshot to target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(PopupTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("popup.server");
        PopupServer server = null;
        if (url == null || url.isEmpty()) {
            server = PopupServer.start(0);
            url = server.url();
        }
        Context app = RuntimeEnvironment.getApplication();
        // Must be written before the activity is built, because the app picks its server from this
        // preference when it starts.
        AppSession.setStringPref(app, "DYNAMIC_URL", url);
        Activity activity = Robolectric.buildActivity(ralvilin.popup.preparation.MainActivity.class).setup().get();
        // Let the device registration (retried after 30 s when the first-launch host is unreachable) reach the server.
        for (int i = 0; i < 40; i++) {
            // The real sleep gives network threads time to answer; idleFor then moves the looper
            // clock ahead one second, so 40 rounds cover 40 simulated seconds, which is past the
            // 30 s retry.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Server: " + url);
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        System.out.println("Categories: " + AppSession.getStringPref(app, "categories", ""));
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Prints every visible non-empty TextView depth-first, labelled with its resource entry name
     * or "-" when it has no id; a view that is not VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  [" + id + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

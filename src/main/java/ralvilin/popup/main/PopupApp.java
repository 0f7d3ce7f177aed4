/*
 * Application startup: initializes the Baidu map SDK before any activity inflates a MapView,
 * creates a Handler on the main thread, gets the AppSession instance and registers activity
 * lifecycle callbacks.
 */
package ralvilin.popup.main;

import android.app.Application;
import android.os.Handler;

import ralvilin.popup.function.AppSession;

import com.baidu.mapapi.SDKInitializer;

public class PopupApp extends Application {
    AppSession popHelper;
    Handler uiHandler;
    final int delayMillis = 1000;
    Runnable pendingTask = new EnableFlagRunnable(this);

    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
        this.uiHandler = new Handler();
        this.popHelper = AppSession.getInstance(this);
        this.registerActivityLifecycleCallbacks(new PopupLifecycleCallbacks(this));
    }
}

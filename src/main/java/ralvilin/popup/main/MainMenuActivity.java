/*
 * Base screen with a left sliding menu. onCreate sets up the Facebook SDK and invite dialog, the
 * session, the menu layout, the user's name and picture, and the menu button clicks. onResume
 * redraws the picture if its URL changed, registers the refresh receiver, clears notifications and
 * reloads badges; onPause unregisters the receiver, so the two calls stay paired. An AsyncTask
 * reads the badge counts off the main thread and writes them to the menu in onPostExecute.
 */
package ralvilin.popup.main;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralvilin.popup.R;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.concurrent.Executors;

public class MainMenuActivity extends SlidingFragmentActivity {
    protected ralvilin.popup.function.ImageDownloader profileLoader;
    protected Handler handler;
    /**
     * Optional listener that receives the sum of unread chat records and pending requests after
     * each badge load.
     */
    protected BadgeCountListener badgeListener;
    ralvilin.popup.function.AppSession utils;
    Context context;
    private View menuView;
    private GameRequestDialog gameRequestDialog;
    private CallbackManager callbackManager;
    /**
     * Last profile image URL shown; it stays null until onCreate sets it, and onResume compares
     * only when it is non-null.
     */
    private String profileUrl = null;
    private View.OnClickListener menuClickListener = new MenuClickListener(this);
    ralvilin.popup.function.AppSession.ChatActionListener chatListener = null;
    public IntentFilter intentFilter = null;
    /**
     * Registered in onResume and unregistered in onPause; it handles the chat, menu refresh and
     * push actions.
     */
    public BroadcastReceiver refreshReceiver = new MenuBroadcastReceiver(this);
    /**
     * String resource id that onCreate passes to setTitle.
     */
    private int titleRes;

    public MainMenuActivity(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * The load is skipped until onCreate has inflated menuView; each call builds a new cached
     * thread pool to run the task.
     */
    void loadBadgeCounts() {
        if (this.menuView != null) {
            new BadgeLoadTask(this).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
        }
    }

    // Runs the delayed task after ten seconds, creating the handler on first use
    void scheduleBannerHide() {
        if (this.handler == null) {
            this.handler = new Handler();
        }
        // Each call queues another runnable without removing earlier ones, so repeated calls run
        // it once per call.
        this.handler.postDelayed(new MenuBannerDismissRunnable(this), 10000L);
    }

    /**
     * Relies on gameRequestDialog, which onCreate builds only when GameRequestDialog.canShow()
     * returns true.
     */
    protected void fbInvite() {
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage("Hi, download POPUP and try, pretty cool :)").build();

        gameRequestDialog.show(content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes results on to the Facebook callback manager so the game request callback
        // registered in onCreate gets the outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        // The SDK is initialized before super.onCreate and ahead of the callback manager and
        // dialog that use it.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        if (GameRequestDialog.canShow()) {
            gameRequestDialog = new GameRequestDialog(this);
            gameRequestDialog.registerCallback(callbackManager,
                    new GameRequestCallback(this));
        }

        // The session and the language setting are applied only while utils is still null, so once
        // per instance.
        if (utils == null) {
            utils = ralvilin.popup.function.AppSession.getInstance(this);
            ralvilin.popup.function.AppSession.applyLanguageSetting(this);
        }

        setTitle(titleRes);
        // The menu view is inflated once and becomes the sliding menu's behind view; badge loading
        // checks this field before it runs.
        menuView = View.inflate(context, R.layout.menu_page, null);
        setBehindContentView(menuView);
        profileLoader = new ralvilin.popup.function.ImageDownloader(this);

        SlidingMenu menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset2);
        menu.setFadeDegree(0.35f);
        // TOUCHMODE_NONE keeps swipes over the content from dragging the menu open.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

        String username = ralvilin.popup.function.AppSession.getUserName(context);
        profileUrl = ralvilin.popup.function.AppSession.getUserProfileImageUrl(context);
        ((TextView) menuView.findViewById(R.id.menu_user_name)).setText(username);
        profileLoader.display(profileUrl, (ImageView) menuView.findViewById(R.id.profileImageView));

        // All seven buttons share one listener, which branches on the view id.
        findViewById(R.id.menu_settings_btn).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_profile_btn).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_pop_requests_btn).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_my_pops_btn).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_store_btn).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_invite_btn).setOnClickListener(menuClickListener);
        findViewById(R.id.menu_message_btn).setOnClickListener(menuClickListener);
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver to match the registration done in onResume.
        unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The picture is reloaded only when the stored URL differs from the current one; a null
        // starting URL skips the check.
        if (profileUrl != null) {
            String url = ralvilin.popup.function.AppSession.getUserProfileImageUrl(context);
            if (!profileUrl.equals(url)) {
                profileUrl = url;
                if (profileLoader != null) {
                    profileLoader.display(profileUrl, (ImageView) menuView.findViewById(R.id.profileImageView));
                }
            }
        }

        // The filter is built once with the four actions the receiver handles and reused on later
        // resumes.
        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("ralvilin.livechat.refreshed");
            intentFilter.addAction("ralvilin.livechat.active");
            intentFilter.addAction("ralvilin.menu.refresh");
            intentFilter.addAction("ralvilin.push.receive");
        }

        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps don't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, intentFilter);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted each time the screen resumes.
        notificationManager.cancelAll();
        loadBadgeCounts();

    }

    /**
     * Callback fired after each badge load with the chat record count plus the pending request
     * count.
     */
    public interface BadgeCountListener {
        void onBadgeCountChanged(int count);
    }

    /**
     * Counts chat records on a background thread, then writes that count, the stored request count
     * and the stored credits into the menu badges.
     */
    private final class BadgeLoadTask extends AsyncTask {
        private Context context;

        public BadgeLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected final Object doInBackground(Object... voids) {
            // The database is opened with the outer activity's context; the task's own context
            // field is used later to read preferences.
            ralvilin.popup.function.ChatDatabase database = new ralvilin.popup.function.ChatDatabase(MainMenuActivity.this.context, ralvilin.popup.function.AppSession.databaseName);
            // The count is returned boxed and cast back to Integer in onPostExecute.
            return ralvilin.popup.function.ChatDatabase.countRecords(database.getReadableDatabase(),
                    null,
                    "4"
            );
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer count = (Integer) result;
            // menuView is checked again because this step runs later, on the main thread.
            if (MainMenuActivity.this.menuView != null) {
                // Pending requests come from preferences and default to 0 when unset.
                int requestCount = ralvilin.popup.function.AppSession.getIntPref(context, "pending_received_requests", 0);

                ((TextView) MainMenuActivity.this.menuView.findViewById(R.id.messageBadge)).setText(String.valueOf(count));
                ((TextView) MainMenuActivity.this.menuView.findViewById(R.id.requesteBadge)).setText(String.valueOf(requestCount));

                // Credits are stored as a string and shown as they are, defaulting to "0".
                String credit = ralvilin.popup.function.AppSession.getStringPref(context, "total_credits", "0");

                ((TextView) MainMenuActivity.this.menuView.findViewById(R.id.creditsBadge)).setText(credit);

                if (MainMenuActivity.this.badgeListener != null) {
                    // For example, 3 chat records and 2 requests report 5.
                    MainMenuActivity.this.badgeListener.onBadgeCountChanged(count + requestCount);

                }

                // A zero count hides the badge with INVISIBLE, which keeps its layout space.
                if (count == 0) {
                    MainMenuActivity.this.menuView.findViewById(R.id.messageBadge).setVisibility(View.INVISIBLE);
                } else {
                    MainMenuActivity.this.menuView.findViewById(R.id.messageBadge).setVisibility(View.VISIBLE);

                }

                if (requestCount == 0) {
                    MainMenuActivity.this.menuView.findViewById(R.id.requesteBadge).setVisibility(View.INVISIBLE);
                } else {
                    MainMenuActivity.this.menuView.findViewById(R.id.requesteBadge).setVisibility(View.VISIBLE);

                }

            }

        }
    }
}

/*
 * Entry screen: a logged-in user is forwarded straight to the home page and this activity closes,
 * while anyone else sees a background video with register and sign-in buttons handled by one
 * listener.
 */
package ralvilin.popup.preparation;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import com.facebook.FacebookSdk;

public class MainActivity extends Activity {

    private VideoView videoView;
    private AppSession helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = AppSession.getInstance(this);
        helper.applyLanguageSetting(this);
        FacebookSdk.sdkInitialize(this);
        Uri pageUri = getIntent().getData();
        if (helper.isLoggedIn(this)) {
            ContentValues params = new ContentValues();
            // A deep-link URI that opened the app is passed on as nextPageURL with the home
            // request.
            if (pageUri != null) {
                params.put("nextPageURL", pageUri.toString());
            }
            AppSession.openUrl("popup://home", this, params);
            // Returning after finish skips the layout setup, which leaves videoView null.
            finish();
            return;
        }
        setContentView(R.layout.main_page);
        videoView = (VideoView) findViewById(R.id.bgVideoView);
        videoView.setOnPreparedListener(new MainPlayerPreparedListener(this));
        // The video is loaded from the app's raw resources through an android.resource URI built
        // from the package name.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.background_video));
        videoView.start();
        View registerButton = findViewById(R.id.register_btn);
        View signInButton = findViewById(R.id.sign_in_btn);
        MainButtonClickListener clickListener = new MainButtonClickListener(this);
        registerButton.setOnClickListener(clickListener);
        signInButton.setOnClickListener(clickListener);
        helper.hideLoading(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts on every resume, and the null check covers the logged-in path, where
        // no video was set up.
        if (videoView != null) {
            videoView.start();
        }
    }
}

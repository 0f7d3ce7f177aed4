package ralvilin.popup.preparation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.TitleBarView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RegisterActivity extends Activity {
    AppSession utils;
    private TextWatcher fieldWatcher = new RegisterTextWatcher(this);
    /**
     * Both flags stay false until updateSubmitButton first runs, so submitting before any typing
     * shows the fill-in-all-fields message.
     */
    boolean canSubmit = false;
    boolean passwordTooShort = false;

    // Lower-case hex MD5 of the message; empty string if MD5 is unavailable.
    static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so a non-ASCII password is hashed
            // according to that charset.
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder buf = new StringBuilder();
            int length = digest.length;
            for (int i = 0; i < length; i++) {
                // The mask turns a signed byte such as -16 into 240, giving f0 instead of a
                // negative value; a byte of 10 gives a, which the loop pads to 0a, so every digest
                // yields 32 characters.
                String hex = Integer.toHexString(digest[i] & 255);
                while (hex.length() < 2) {
                    hex = new StringBuilder("0").append(hex).toString();
                }
                buf.append(hex);
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    // Shows the submit button only when all fields are filled and the password has at least 6 characters.
    void updateSubmitButton() {
        boolean hasEmail = ((EditText) findViewById(R.id.email_edit_text)).getText().toString().length() > 0;
        boolean hasMobile = ((EditText) findViewById(R.id.mobile_edit_text)).getText().toString().length() > 0;
        String password = ((EditText) findViewById(R.id.password_edit_text)).getText().toString();
        // Length counts characters untrimmed, so six spaces pass.
        boolean passwordLongEnough = password.length() >= 6;
        if (hasEmail && hasMobile && passwordLongEnough) {
            this.canSubmit = true;
            View rightButton = ((TitleBarView) findViewById(R.id.title_bar_view)).getRightButton();
            if (rightButton != null && rightButton.getVisibility() != View.VISIBLE) {
                Animation fadeIn = AppSession.fadeAnimation(0.0f, 1.0f);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.startAnimation(fadeIn);
            }
        } else {
            this.canSubmit = false;
            // Only a password of 1 to 5 characters is flagged; an empty one falls under the
            // general message. Example: email and mobile filled with password abc gives canSubmit
            // false and passwordTooShort true, so the six-character message is shown.
            if (password.length() > 0 && password.length() < 6) {
                this.passwordTooShort = true;
            } else {
                this.passwordTooShort = false;
            }
            View rightButton = ((TitleBarView) findViewById(R.id.title_bar_view)).getRightButton();
            if (rightButton != null && rightButton.getVisibility() != View.INVISIBLE) {
                Animation fadeOut = AppSession.fadeAnimation(1.0f, 0.0f);
                fadeOut.setAnimationListener(new RegisterHideAnimationListener(this, rightButton));
                rightButton.startAnimation(fadeOut);
            }
        }
    }

    void submitRegistration() {
        if (this.canSubmit) {
            ContentValues values = new ContentValues();
            values.put("email", ((EditText) findViewById(R.id.email_edit_text)).getText().toString());
            values.put("mobile", ((EditText) findViewById(R.id.mobile_edit_text)).getText().toString());
            // The keys email, mobile and password match the extras that ProfileActivity reads in
            // onCreate.
            values.put("password", md5Hex(((EditText) findViewById(R.id.password_edit_text)).getText().toString()));
            AppSession.openUrl("popup://profile", this, values);
        } else {
            AlertDialog.Builder alert = AppSession.createDialogBuilder(this);
            if (this.passwordTooShort) {
                alert.setMessage(R.string.Your_password_must_be_at_least_6_characters);
            } else {
                alert.setMessage(R.string.please_fill_in_all_the_fields);
            }
            alert.setPositiveButton(R.string.OK, null);
            alert.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(View.inflate(this, R.layout.register_page, null));
        this.utils = AppSession.getInstance(this);
        AppSession.applyLanguageSetting(this);
        View fbButton = findViewById(R.id.fb_button);
        // The fb_button height follows the screen width minus a 20dp margin, so the button keeps
        // the same proportions on every screen size.
        fbButton.getLayoutParams().height = Math.round(((float) (AppSession.getScreenWidth(this) - AppSession.scaleDp(20.0f, this))) * 0.13333334f);
        ((TitleBarView) findViewById(R.id.title_bar_view)).setRightButtonVisibility(View.INVISIBLE);
        ((TitleBarView) findViewById(R.id.title_bar_view)).setLeftButtonOnClickListener(new RegisterBackClickListener(this));
        ((TitleBarView) findViewById(R.id.title_bar_view)).setRightButtonOnClickListener(new RegisterSubmitClickListener(this));
        findViewById(R.id.fb_button).setOnClickListener(new RegisterFacebookClickListener(this));
        ((EditText) findViewById(R.id.email_edit_text)).addTextChangedListener(this.fieldWatcher);
        ((EditText) findViewById(R.id.mobile_edit_text)).addTextChangedListener(this.fieldWatcher);
        ((EditText) findViewById(R.id.password_edit_text)).addTextChangedListener(this.fieldWatcher);
        ((EditText) findViewById(R.id.password_edit_text)).setOnEditorActionListener(new RegisterEditorActionListener(this));
    }
}

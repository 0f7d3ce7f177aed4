// Stand-in for the Facebook SDK's com.facebook.share.widget.GameRequestDialog (invite Facebook
// friends). There are no Facebook friends here: show() ends in the registered callback's
// onCancel() (posted to the main looper), unless a test gave recipients first.
//
// Test hook: GameRequestDialog.setTestRecipients(list) sets the friend ids the next requests are
// sent to (null: none again); show() then calls onSuccess with a Result listing them.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    private static List<String> testRecipients;

    private FacebookCallback<Result> callback;

    /**
     * The activity is ignored here, since no dialog is ever opened.
     */
    public GameRequestDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public static synchronized void setTestRecipients(List<String> recipients) {
        testRecipients = recipients == null ? null : new ArrayList<String>(recipients);
    }

    /**
     * The CallbackManager is ignored. The SDK registers the callback with it, and results then
     * come through the activity's onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        final List<String> recipients;
        synchronized (GameRequestDialog.class) {
            recipients = testRecipients;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (recipients == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new Result(recipients));
                }
            }
        });
    }

    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = Collections.unmodifiableList(requestRecipients);
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}

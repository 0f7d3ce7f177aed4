// Stand-in for the Facebook SDK's com.facebook.CallbackManager. The stand-in opens no Facebook
// screens (LoginManager and GameRequestDialog post their outcome to the main looper themselves),
// so no activity result is ever its own and onActivityResult reports it unhandled.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

// Stand-in for the Facebook SDK's com.facebook.Profile: the signed-in Facebook account. It is
// current only after LoginManager logged in the test account set with
// LoginManager.setTestAccount, and until logOut(). GraphRequest's "me" request answers from it.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile current;

    final String id;
    final String name;
    final String email;

    public Profile(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}

// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil:
// the stand-in services are always present, so the check reports ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Here any non-zero code counts as recoverable, while Play services counts only some, such as
     * a missing or outdated services app.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}

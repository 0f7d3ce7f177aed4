package ralvilin.popup.account;

import android.content.Intent;
import android.view.View;

import ralvilin.popup.function.AppSession;

/**
 * ================================================================================================
 * LanguageToggleListener — switches the app UI locale between English and Chinese.
 * <p>
 * Tag-driven:
 * <ul>
 *   <li>{@code en} → English: only acts if current locale is {@code zh_TW};
 *       persists "en" to {@code languageSettings} and applies {@code en US}.</li>
 *   <li>{@code zh_TW} → Chinese: only acts if current locale is not already {@code zh_TW};
 *       persists "zh_TW" and applies {@code zh TW}.</li>
 *   <li>Then, in all cases: restarts the app via the launch intent with
 *       {@code FLAG_ACTIVITY_CLEAR_TOP}.</li>
 * </ul>
 * ================================================================================================
 */
final class LanguageToggleListener implements View.OnClickListener {

    final SettingsActivity activity;

    LanguageToggleListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The view must carry a tag, or toString throws. Tags other than "en" and "zh_TW" change
        // nothing but still relaunch.
        String selectedLanguage = view.getTag().toString();

        // Apply locale + persist only when the click changes the locale.
        if (selectedLanguage.equals("en") && activity.locale.equals("zh_TW")) {
            // English selected while currently in Chinese.
            AppSession.setStringPref(activity.context, "languageSettings", selectedLanguage);
            // The stored pref is the tag itself, while setLocale takes the language and country
            // separately.
            activity.utils.setLocale(activity.context, "en", "US");
        } else if (selectedLanguage.equals("zh_TW") && !activity.locale.equals("zh_TW")) {
            // Chinese selected while currently in another locale.
            AppSession.setStringPref(activity.context, "languageSettings", selectedLanguage);
            // Switching to Chinese works from any locale other than zh_TW. Switching to English
            // works only from zh_TW.
            activity.utils.setLocale(activity.context, "zh", "TW");
        }

        // Relaunch the app's launch activity with CLEAR_TOP so the UI is rebuilt.
        String packageName = activity.getPackageName();
        // Needs a launcher activity in this package, or the intent is null. The relaunch runs even
        // when the locale did not change.
        Intent startupIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        startupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(startupIntent);
    }
}

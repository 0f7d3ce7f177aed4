/*
 * Plays the link stored as the clicked view's tag through MainActivity's YoutubeLinkResolver,
 * creating the resolver on the first click and reusing it after that.
 */
package ralvilin.popup.main;

import android.view.View;

import ralvilin.popup.function.YoutubeLinkResolver;

final class ServiceTagClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    ServiceTagClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        // The view must carry a tag; its text is the link.
        String link = v.getTag().toString();
        if (this.mainActivity.youtubeLinkResolver == null) {
            this.mainActivity.youtubeLinkResolver = new YoutubeLinkResolver();
        }
        this.mainActivity.youtubeLinkResolver.play(this.mainActivity.context, link);
    }
}

/*
 * Handles taps in AddPopActivity's video area. The videoCell view opens the video options dialog;
 * any other view plays the link in its tag, either through the YouTube resolver or through a
 * generic video viewer.
 */
package ralvilin.popup.main;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ralvilin.popup.R;
import ralvilin.popup.function.YoutubeLinkResolver;

final class VideoCellClickListener implements View.OnClickListener {
    final AddPopActivity addPopActivity;

    VideoCellClickListener(AddPopActivity addPopActivity) {
        this.addPopActivity = addPopActivity;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.videoCell) {
            this.addPopActivity.showVideoOptionsDialog();
            return;
        }
        String link = v.getTag().toString();
        // Tags with this prefix carry a YouTube video id instead of a URI
        if (link.startsWith("ytvideoID.")) {
            // 10 is the length of "ytvideoID.", so "ytvideoID.abc123" becomes "abc123".
            link = link.substring(10);
            // The resolver is created on first use and reused for later taps.
            if (this.addPopActivity.youtubeLinkResolver == null) {
                this.addPopActivity.youtubeLinkResolver = new YoutubeLinkResolver();
            }
            this.addPopActivity.youtubeLinkResolver.play(this.addPopActivity.context, link);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(link), "video/*");
        this.addPopActivity.context.startActivity(intent);
    }
}

/*
 * Acts on the choice made in the add-pop video options dialog by item index: 0 records a new
 * video, 1 picks an existing one, and any other index removes the current video.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import ralvilin.popup.R;

final class VideoOptionClickListener implements DialogInterface.OnClickListener {
    final AddPopActivity activity;

    VideoOptionClickListener(AddPopActivity addPopActivity) {
        this.activity = addPopActivity;
    }

    /**
     * The options are "Take Video", "Choose From Gallery" and, when there is a video, "Delete
     * Video". Both picks come back through onActivityResult with videoRequestCode.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            this.activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), this.activity.videoRequestCode);
        } else if (i == 1) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            this.activity.startActivityForResult(intent, this.activity.videoRequestCode);
        } else {
            // Every index other than 0 or 1 lands here: the path, the stored video id and the play
            // button's tag are cleared, and both video views are hidden.
            this.activity.clearVideoPath();
            this.activity.serviceInfo.videoId = null;
            this.activity.findViewById(R.id.userInfoVideo).setVisibility(View.GONE);
            this.activity.findViewById(R.id.videoCellCover).setVisibility(View.GONE);
            this.activity.findViewById(R.id.userInfoVideoPlay).setTag(null);
        }
    }
}

/*
 * When the main screen's MediaPlayer is prepared, sets it to loop with both channels at zero
 * volume, so the clip repeats silently.
 */
package ralvilin.popup.preparation;

import android.media.MediaPlayer;

final class MainPlayerPreparedListener implements MediaPlayer.OnPreparedListener
{
    final MainActivity activity;
	
    MainPlayerPreparedListener(MainActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onPrepared(MediaPlayer mp)
	{
		mp.setLooping(true);
		mp.setVolume(0f, 0f);
	}
}

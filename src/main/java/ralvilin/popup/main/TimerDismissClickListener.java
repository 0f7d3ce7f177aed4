package ralvilin.popup.main;

import android.view.View;

final class TimerDismissClickListener implements View.OnClickListener {
    final MainActivity.BookingTask timerHolder;

    TimerDismissClickListener(MainActivity.BookingTask timerHolder) {
        this.timerHolder = timerHolder;
    }

    /**
     * Hides the tapped view and removes every pending callback and message on the activity's
     * handler, not only this timer's.
     */
    @Override
    public final void onClick(View v) {
        v.setVisibility(View.GONE);
        this.timerHolder.activity.handler.removeCallbacksAndMessages(null);
    }
}

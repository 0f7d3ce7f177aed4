/*
 * Hides the tapped view and removes every pending callback and message from the MainActivity
 * handler that the BookingTask reaches through its activity.
 */
package ralvilin.popup.main;

import android.view.View;

final class TimerDismissClickListener implements View.OnClickListener {
    final MainActivity.BookingTask bookingTask;

    TimerDismissClickListener(MainActivity.BookingTask bookingTask) {
        this.bookingTask = bookingTask;
    }

    @Override
    public final void onClick(View v) {
        v.setVisibility(View.GONE);
        this.bookingTask.activity.handler.removeCallbacksAndMessages(null);
    }
}

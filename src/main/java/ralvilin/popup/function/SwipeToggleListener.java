/*
 * Toggles a pop-request cover between closed and slid open on tap. A zero left margin counts as
 * closed, and the cover then slides left by the action area's width over 300 ms, ending at that
 * negative margin. Any other margin counts as open, so the margin is reset to zero and the
 * slide-in animation plays.
 */
package ralvilin.popup.function;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import ralvilin.popup.R;

final class SwipeToggleListener implements View.OnClickListener {
  final PopRequestsAdapter adapter;

  SwipeToggleListener(PopRequestsAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View view) {
    android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams)view.getLayoutParams();
    int leftMargin = layoutParams.leftMargin;
    int width = ((ViewGroup)view.getParent()).findViewById(R.id.selectionLayout).getWidth();
    if (leftMargin == 0) {
      SlideAnimation slideOut = new SlideAnimation(this, view, -width);
      slideOut.setDuration(300L);
      view.startAnimation(slideOut);
    } else {
      layoutParams.setMargins(0, 0, 0, 0);
      view.setLayoutParams(layoutParams);
      Animation slideIn = AppSession.slideInAnimation(-width);
      view.startAnimation(slideIn);
    }

  }
}

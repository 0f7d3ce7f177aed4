/*
 * Slides a view sideways by moving its left margin from 0 toward a given distance as the animation
 * runs. With a distance of -200, the margin is -100 halfway through. SwipeToggleListener uses it
 * with a negative distance to push a cover left.
 */
package ralvilin.popup.function;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

final class SlideAnimation extends Animation {
  final SwipeToggleListener owner;
  private final View target;
  private final int distance;

  SlideAnimation(SwipeToggleListener owner, View target, int distance) {
    super();
    this.owner = owner;
    this.target = target;
    this.distance = distance;
  }

  @Override
  protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.target.getLayoutParams();
    // Recomputed on each frame; at the end the margin equals the full distance and stays there in
    // the layout params.
    layoutParams.leftMargin = (int)((float)this.distance * interpolatedTime);
    this.target.setLayoutParams(layoutParams);
  }
}

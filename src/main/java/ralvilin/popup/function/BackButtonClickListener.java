/*
 * Closes the screen that hosts the title bar. On click, it finishes the Activity the title bar's
 * context belongs to, and does nothing if the context is any other kind.
 */
package ralvilin.popup.function;

import android.app.Activity;
import android.content.Context;
import android.view.View;

final class BackButtonClickListener implements View.OnClickListener {
  final TitleBarView titleBar;

  BackButtonClickListener(TitleBarView titleBar) {
    this.titleBar = titleBar;
  }

  public final void onClick(View view) {
    Context context = this.titleBar.getContext();
    if(context instanceof Activity) {
      ((Activity)context).finish();
    }

  }
}

/*
 * Click handler for a sent pop request awaiting review. When the adapter has a listener, it passes
 * the row's ContentValues to onReview and slides the row's cover back to closed.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.view.View;

final class ReviewActionListener implements View.OnClickListener {
  final PopRequestsAdapter adapter;
  private final int position;
  private final View itemView;

  ReviewActionListener(PopRequestsAdapter adapter, int position, View itemView) {
    this.adapter = adapter;
    this.position = position;
    this.itemView = itemView;
  }

  public final void onClick(View view) {
    if(this.adapter.listener != null) {
      this.adapter.listener.onReview((ContentValues)this.adapter.items.get(this.position));
      PopRequestsAdapter.slideCoverBack(this.itemView);
    }

  }
}

/*
 * Renders pop requests as rows in which a cover view hides an action area, selectionLayout. The
 * folder decides how each status reads. In the "sent" folder only pending_review offers an action
 * (Review); otherwise pending offers Accept and Reply and accepted offers Request A Review. For
 * rows with an action, tapping the cover runs SwipeToggleListener to slide it aside. Tapping the
 * exposed area runs a per-row listener, which reports the item to the RequestActionListener and
 * slides the cover back.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralvilin.popup.R;

import java.util.ArrayList;

public final class PopRequestsAdapter extends BaseAdapter {
  /**
   * Package-visible so the row action listeners can fetch the tapped item by position.
   */
  ArrayList items = null;
  /**
   * May stay null, in which case the action listeners do nothing on click.
   */
  RequestActionListener listener;

  /**
   * Only "sent" is checked; any other value, including this empty default, gets the received-side
   * wording.
   */
  private String folder = "";
  private View.OnClickListener clickListener = new SwipeToggleListener(this);
  private Context context;
  private ImageDownloader imageLoader;

  public PopRequestsAdapter(Context context, ArrayList items) {
    this.context = context;
    this.items = items;
    this.imageLoader = new ImageDownloader(this.context);
  }

  // Resets the cover to its closed position and plays the slide-back animation.
  static void slideCoverBack(View cover) {
    // Uses minus the action area's width, the same distance SwipeToggleListener slides the cover
    // by.
    int width = ((ViewGroup) cover.getParent()).findViewById(R.id.selectionLayout).getWidth();
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cover.getLayoutParams();
    // Zero margins put the cover's layout back in the closed position before the animation starts.
    layoutParams.setMargins(0, 0, 0, 0);
    cover.setLayoutParams(layoutParams);
    cover.startAnimation(AppSession.slideInAnimation(-width));
  }

  public final void setListener(RequestActionListener listener) {
    this.listener = listener;
  }

  public final void setFolder(String folder) {
    this.folder = folder;
  }

  public final int getCount() {
    return this.items == null ? 0 : this.items.size();
  }

  public final Object getItem(int position) {
    return this.items == null ? null : this.items.get(position);
  }

  public final long getItemId(int position) {
    return 0;
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    ContentValues values = (ContentValues)this.items.get(position);
    View view;
    if (convertView == null) {
      view = View.inflate(this.context, R.layout.pops_request_cell, null);
    } else {
      view = convertView;
    }

    String userName;
    if (values.containsKey("userName")) {
      userName = values.getAsString("userName");
    } else {
      userName = "";
    }

    ((TextView)view.findViewById(R.id.popRequestsUserName)).setText(userName);
    View cover = view.findViewById(R.id.popRequestsCover);
    // The cover is sized to the full screen width so it hides the whole action area underneath.
    cover.getLayoutParams().width = AppSession.getScreenWidth(this.context);
    android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams)cover.getLayoutParams();
    // Every bind resets the cover to closed, since a recycled row may have been left slid open.
    layoutParams.setMargins(0, 0, 0, 0);
    cover.setLayoutParams(layoutParams);
    // Cleared so that rows without an action can't be slid; each action status sets it again
    // below.
    cover.setOnClickListener(null);
    // Stays empty for statuses not listed below, in either folder.
    String statusText = "";
    if (values.containsKey("status")) {
      String status = values.getAsString("status");
      if (this.folder.equals("sent")) {
        if (status.equals("wrote_review")) {
          cover.setBackgroundColor(this.context.getResources().getColor(R.color.popup_requests_bg_gray));
          statusText = this.context.getResources().getString(R.string.received_your_review_of);
        } else if (status.equals("pending")) {
          cover.setBackgroundColor(this.context.getResources().getColor(R.color.popup_requests_bg_gray));
          statusText = this.context.getResources().getString(R.string.received_your_request_of);
        } else if (status.equals("accepted")) {
          cover.setBackgroundColor(this.context.getResources().getColor(R.color.popup_requests_bg_gray));
          statusText = this.context.getResources().getString(R.string.accepted_your_request_of);
        } else if (status.equals("pending_review")) {
          cover.setBackgroundColor(this.context.getResources().getColor(R.color.popup_requests_bg_yellow));
          statusText = this.context.getResources().getString(R.string.request_your_review_of);
          cover.setOnClickListener(this.clickListener);
          ((TextView)view.findViewById(R.id.popRequestsYesLabel)).setText(R.string.Review);
          // A new listener is built on each bind, so a recycled row reports the item at the
          // position it now shows, along with its own cover.
          view.findViewById(R.id.selectionLayout).setOnClickListener(new ReviewActionListener(this, position, cover));
        }
      } else if (status.equals("pending")) {
        cover.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        statusText = this.context.getResources().getString(R.string.request_your_service_of);
        cover.setOnClickListener(this.clickListener);
        ((TextView)view.findViewById(R.id.popRequestsYesLabel)).setText(R.string.Accept_and_Reply);
        view.findViewById(R.id.selectionLayout).setOnClickListener(new AcceptActionListener(this, position, cover));
      } else if (status.equals("accepted")) {
        cover.setBackgroundColor(this.context.getResources().getColor(R.color.popup_requests_bg_yellow));
        statusText = this.context.getResources().getString(R.string.has_been_accepted_for);
        cover.setOnClickListener(this.clickListener);
        ((TextView)view.findViewById(R.id.popRequestsYesLabel)).setText(R.string.Request_A_Review);
        view.findViewById(R.id.selectionLayout).setOnClickListener(new RequestReviewActionListener(this, position, cover));
      } else if (status.equals("pending_review")) {
        cover.setBackgroundColor(this.context.getResources().getColor(R.color.popup_requests_bg_gray));
        statusText = this.context.getResources().getString(R.string.has_received_your_review_request_for);
      } else if (status.equals("wrote_review")) {
        cover.setBackgroundColor(this.context.getResources().getColor(R.color.popup_requests_bg_gray));
        statusText = this.context.getResources().getString(R.string.has_reviewed_for);
      }
    }

    ((TextView)view.findViewById(R.id.popRequestsStatus)).setText(statusText);
    String serviceName;
    if (values.containsKey("serviceName")) {
      serviceName = values.getAsString("serviceName");
    } else {
      serviceName = "";
    }

    ((TextView)view.findViewById(R.id.popRequestsServiceName)).setText(serviceName);
    if (values.containsKey("userImageURL")) {
      String imageUrl = values.getAsString("userImageURL");
      this.imageLoader.display(imageUrl, (ImageView)view.findViewById(R.id.popRequestsUserImageView));
    } else {
      // A recycled row drops the previous user's picture.
      ((ImageView)view.findViewById(R.id.popRequestsUserImageView)).setImageDrawable(null);
    }

    return view;
  }

  /**
   * Set through setListener. Each method receives the ContentValues of the row whose action area
   * was tapped.
   */
  public interface RequestActionListener {
    void onReview(ContentValues values);

    void onRequestReview(ContentValues values);

    void onAccept(ContentValues values);
  }
}

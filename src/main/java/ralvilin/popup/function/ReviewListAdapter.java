/*
 * Shows reviews as rows with a comment, reviewer name, star rating and picture, each read from a
 * ContentValues item. A missing comment or name shows as empty text. A missing rate hides the
 * rating row. Otherwise the rating is drawn by fading the rightmost stars among the rate layout's
 * children.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralvilin.popup.R;

import java.util.ArrayList;

public final class ReviewListAdapter extends BaseAdapter {
  private ArrayList items = null;
  private Context context;
  private ImageDownloader imageLoader;

  public ReviewListAdapter(Context context, ArrayList items) {
    this.context = context;
    this.items = items;
    this.imageLoader = new ImageDownloader(this.context);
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
    View view;
    if(convertView == null) {
      view = View.inflate(this.context, R.layout.review_list_cell, null);
    } else {
      view = convertView;
    }

    ContentValues values = (ContentValues)this.items.get(position);
    String comment;
    if(values.containsKey("comment")) {
      comment = values.getAsString("comment");
    } else {
      comment = "";
    }

    ((TextView)view.findViewById(R.id.userComment)).setText(comment);
    String userName;
    if(values.containsKey("userName")) {
      userName = values.getAsString("userName");
    } else {
      userName = "";
    }

    ((TextView)view.findViewById(R.id.userName)).setText(userName);
    int rate;
    if(values.containsKey("rate")) {
      rate = values.getAsInteger("rate");
    } else {
      // -1 marks a review with no rating; INVISIBLE hides the stars but keeps their space in the
      // row.
      rate = -1;
    }

    if(rate == -1) {
      view.findViewById(R.id.rateLayout).setVisibility(View.INVISIBLE);
    } else {
      LinearLayout rateLayout = (LinearLayout)view.findViewById(R.id.rateLayout);
      rateLayout.setVisibility(View.VISIBLE);
      int childCount = rateLayout.getChildCount();
      // The 5 is fixed, not the child count. With rate 3 and five stars, dimmedCount is 2, so
      // children 4 and 3 get the default alpha and 2 to 0 stay full. A rate above 5 makes the
      // count negative, and all stars stay full.
      int dimmedCount = 5 - rate;

      // Dim the last (5 - rate) stars, show the rest fully.
      while (true) {
        boolean hasMore = childCount > 0;
        if(!hasMore) {
          break;
        }

        // Walking from the last child back means the dimming lands on the rightmost stars.
        View star = rateLayout.getChildAt(childCount - 1);
        if(dimmedCount > 0) {
          star.setAlpha(AppSession.defaultAlpha);
          --dimmedCount;
        } else {
          // Every star's alpha is set explicitly, because a recycled cell may carry dimming from
          // another rating.
          star.setAlpha(1.0F);
        }

        --childCount;
      }
    }

    // The image loads only when the key is present. Without it a recycled cell drops the previous
    // reviewer's picture.
    if(values.containsKey("userImageURL")) {
      String imageUrl = values.getAsString("userImageURL");
      this.imageLoader.display(imageUrl, (ImageView)view.findViewById(R.id.userImageView));
    } else {
      ((ImageView)view.findViewById(R.id.userImageView)).setImageDrawable(null);
    }

    return view;
  }
}

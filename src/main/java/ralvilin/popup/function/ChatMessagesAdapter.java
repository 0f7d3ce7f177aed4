/*
 * Builds chat rows from a list of ContentValues messages ordered by _messageID. addMessage appends
 * a message, and addMessages merges new ones into sorted position. getView shows a message in the
 * right column when its senderID equals the stored user id and in the left column otherwise. It
 * loads the avatar for our own messages from preferences and for other senders from the chat
 * database. A day header appears when a message's day differs from the previous row's, and the
 * time part is shown as 12-hour text.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralvilin.popup.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class ChatMessagesAdapter extends BaseAdapter {
  private final Context context;
  private ArrayList items;
  private ChatDatabase dbHelper;
  private ImageDownloader imageLoader;

  private AppSession session;
  /**
   * Read once in the constructor, so the user id that decides a message's side is fixed for the
   * adapter's life.
   */
  private String currentUserId;

  public ChatMessagesAdapter(Context context, ArrayList items) {
    this.context = context;
    this.items = items;
    this.dbHelper = new ChatDatabase(context, AppSession.databaseName);
    this.imageLoader = new ImageDownloader(this.context);
    this.session = AppSession.getInstance(this.context);
    this.currentUserId = AppSession.getStringPref(this.context, "userid", "");
  }

  public final ArrayList getItems() {
    return this.items;
  }

  public final void addMessage(ContentValues message) {
    // Appends with no ID check, so a lower ID added here stays out of order and skews later
    // addMessages scans.
    this.items.add(this.items.size(), message);
  }

  public final void addMessages(ArrayList messages) {
    // An empty list takes the batch as-is, in the batch's own order, with no sorting.
    if(this.items.size() == 0) {
      this.items.addAll(messages);
    } else {
      // Each new message gets its own backward scan, so a batch costs up to (existing items × new
      // messages) comparisons.
      for(int i = 0; messages.size() > i; ++i) {
        ContentValues message = (ContentValues)messages.get(i);

        // Insert after the last existing message whose ID does not exceed the new one.
        for(int j = this.items.size() - 1; j >= 0; --j) {
          int compareId = ((ContentValues)this.items.get(j)).getAsInteger("_messageID");
          int newMessageId = message.getAsInteger("_messageID");
          // Using >= places equal IDs after existing ones. Given IDs 3, 5, 9 and a new ID 7, the
          // scan stops at 5 and inserts at index 2, giving 3, 5, 7, 9. An ID lower than every
          // existing one goes first.
          if(newMessageId >= compareId) {
            this.items.add(j + 1, message);
            break;
          } else if(j == 0) {
            this.items.add(0, message);
          }
        }
      }
    }

  }

  public final int getCount() {
    return this.items.size();
  }

  public final Object getItem(int position) {
    // Items are not exposed through the adapter API; getItems returns the backing list instead.
    return null;
  }

  public final long getItemId(int position) {
    return 0;
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    ContentValues values = (ContentValues)this.items.get(position);
    View view;
    if(convertView == null) {
      view = View.inflate(this.context, R.layout.private_chat, null);
    } else {
      view = convertView;
    }

    View column;
    String imageUrl;
    // senderID must be present, since equals is called on the value read here.
    if(values.getAsString("senderID").equals(this.currentUserId)) {
      column = view.findViewById(R.id.private_chat_right_column_1);
      // The other column is hidden on every bind because a recycled row may have
      // shown the opposite side.
      view.findViewById(R.id.private_chat_left_column_1).setVisibility(View.GONE);
      imageUrl = AppSession.getStringPref(this.context, "userProfileImageURL", null);
    } else {
      column = view.findViewById(R.id.private_chat_left_column_1);
      view.findViewById(R.id.private_chat_right_column_1).setVisibility(View.GONE);
      // Other senders' avatar URLs are looked up in the database on every bind.
      SQLiteDatabase database = this.dbHelper.getReadableDatabase();
      String senderId = values.getAsString("senderID");
      imageUrl = ChatDatabase.getUserImageURL(database, senderId);
    }

    if(!TextUtils.isEmpty(imageUrl)) {
      this.imageLoader.display(imageUrl, (ImageView)column.findViewById(R.id.user_icon));
    }

    ((RelativeLayout)column.findViewById(R.id.chat_date_layout)).setVisibility(View.GONE);
    // Stays empty when dateTime is absent or blank, so a recycled row's old time label is cleared.
    String timeText = "";
    // dateTime is read as a day part, a space, then an HH:mm:ss time; only the text before the
    // first space counts as the day.
    if(values.containsKey("dateTime") && values.get("dateTime") != null && values.getAsString("dateTime").length() > 0) {
      String dateTime = values.getAsString("dateTime");
      String day;
      // The first row shows its day header whenever it has a dateTime.
      if(position == 0) {
        day = dateTime.split(" ")[0];
        ((RelativeLayout)column.findViewById(R.id.chat_date_layout)).setVisibility(View.VISIBLE);
        ((TextView)column.findViewById(R.id.chat_date_text)).setText(day);
      } else {
        ContentValues previous = (ContentValues)this.items.get(position - 1);
        // If the previous row has no usable dateTime, this row gets no header.
        if(previous.containsKey("dateTime") && previous.get("dateTime") != null && previous.getAsString("dateTime").length() > 0) {
          String previousDay = previous.getAsString("dateTime").split(" ")[0];
          String currentDay = dateTime.split(" ")[0];
          // Days are compared as plain strings, so only an exact text match hides the header.
          if(!previousDay.equals(currentDay)) {
            ((RelativeLayout)column.findViewById(R.id.chat_date_layout)).setVisibility(View.VISIBLE);
            String dateLabel = values.getAsString("dateTime").split(" ")[0];
            ((TextView)column.findViewById(R.id.chat_date_text)).setText(dateLabel);
          }
        }
      }

      // The text color is reset on each bind along with the rest of the column.
      int textColor = this.context.getResources().getColor(R.color.black);
      ((TextView)column.findViewById(R.id.private_chat_text_field)).setTextColor(textColor);
      SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");
      // A fixed English locale keeps the AM/PM marker independent of the device language; 14:05:00
      // becomes 02:05PM.
      SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mma", new Locale("en"));
      Date time = null;

      try {
        // A ParseException is printed and leaves time null, so the label stays empty.
        time = inputFormat.parse(dateTime.split(" ")[1]);
      } catch (ParseException e) {
        e.printStackTrace();
      }

      if(time != null) {
        timeText = outputFormat.format(time);
      }
    }

    ((TextView)column.findViewById(R.id.private_chat_date)).setText(timeText);
    String content = values.getAsString("content");
    ((TextView)column.findViewById(R.id.private_chat_text_field)).setText(content);
    // The column is made visible last, because a recycled row may have hidden this side on an
    // earlier bind.
    column.setVisibility(View.VISIBLE);
    return view;
  }
}

/*
 * Renders one chat-list row per item. Each item is a ContentValues naming a chat (_chatID), its
 * target (refID), whether that target is a single user (refType 0) or a group (refType 1), and its
 * last message id. For every row, getView asks ChatDatabase for the last message, the chat's
 * status "4" record count for the badge, and the user or group record. It then fills the preview
 * text, a time-or-date label and the icon. Views are recycled, so each branch sets or clears every
 * field it owns. The user id from preferences decides when a sender is shown as "You".
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ralvilin.popup.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Today's day in the same pattern used for message times. It is computed once in the
     * constructor, so it stays at the day the adapter was created.
     */
    private String todayDate;
    private ImageDownloader imageLoader;
    private ArrayList items = null;
    private AppSession appHelper = null;
    private ChatDatabase chatDatabase;



    public ChatListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        imageLoader = new ImageDownloader(context);
        appHelper = AppSession.getInstance(context);
        chatDatabase = new ChatDatabase(context, AppSession.databaseName);





        long currentTime = System.currentTimeMillis();
        todayDate = new SimpleDateFormat("yyyy-MM-dd hh:mma", new Locale("en")).format(currentTime);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null; the row position is instead stored as the view's tag at the end of getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.chat_list_cell, null);
        }

        // Compared with sender ids below to label the user's own messages as "You"; it is "" when
        // the preference is unset.
        String userID = AppSession.getStringPref(context,
                "userid", "");

        ContentValues values = (ContentValues) items.get(position);
        String chatID = values.getAsString("_chatID");
        String refID = values.getAsString("refID");

        // The icon container carries the user or group id, so code holding only that view can find
        // which target the row shows.
        convertView.findViewById(R.id.user_icon_layout).setTag(refID);

        Integer type = values.getAsInteger("refType");

        String lastMessageID = values.getAsString("lastMessageID");
        // The last message is looked up first among this chat's local records with status "1".
        // Only when none matches is it looked up among server records by id alone.
        ContentValues recordMessage = chatDatabase.getRecordByIdAndStatus(chatDatabase.getReadableDatabase(), lastMessageID, "1", chatID);


        if (recordMessage == null) {
            recordMessage = chatDatabase.getServerRecord(chatDatabase.getReadableDatabase(), lastMessageID);
        }


        // The badge shows this chat's status "4" record count; zero hides it so a recycled row
        // does not keep an old number.
        int unReadCount = chatDatabase.countRecords(chatDatabase.getReadableDatabase(), chatID, "4");

        if (unReadCount > 0) {
            convertView.findViewById(R.id.unread_count).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.unread_count)).setText(String.valueOf(unReadCount));
        } else {
            convertView.findViewById(R.id.unread_count).setVisibility(View.GONE);
        }


        // Stays empty when there is no last message, no dateTime, or the stored text fails to
        // parse, so a recycled row's label is cleared.
        String seenText = "";

        if (recordMessage != null) {
            if (recordMessage.get("dateTime") != null) {


                String date = recordMessage.getAsString("dateTime");


                // Stored times use a 24-hour pattern and are reformatted into the same pattern as
                // todayDate. Both then split on the space into a day part and a 12-hour time with
                // AM/PM; for example, a stored time of 14:07:00 becomes "02:07PM" in the second
                // part.
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mma", new Locale("en"));
                Date messageDate = null;
                try {
                    messageDate = timeFormat.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (messageDate != null) {

                    seenText = dateFormat.format(messageDate);


                    // Show only the time for today's messages, otherwise only the date
                    if (seenText.split(" ")[0].equals(todayDate.split(" ")[0])) {

                        seenText = seenText.split(" ")[1];
                    } else {
                        seenText = seenText.split(" ")[0];
                    }


                }
            }
        }

        ContentValues userValue = null;

        // Single-user chat: the row shows the user's name, the avatar and the raw text of the last
        // message.
        if (type == 0) {
            userValue = chatDatabase.getUser(chatDatabase.getReadableDatabase(), refID);
            String nameText = userValue.getAsString("userName");
            String contentText = "";
            if (recordMessage != null) {
                // contentType "3" holds a JSON page share rather than readable text, so its
                // preview stays empty. A missing contentType is treated as plain text.
                if (recordMessage.get("contentType") == null || !recordMessage.getAsString("contentType").equals("3")) {
                    contentText = recordMessage.getAsString("content");
                }
            }


            ((TextView) convertView.findViewById(R.id.content_text)).setText(contentText);
            ((TextView) convertView.findViewById(R.id.user_name)).setText(nameText);
            ((TextView) convertView.findViewById(R.id.last_seen)).setText(seenText);
            ImageView imageView = ((ImageView) convertView.findViewById(R.id.user_icon));

            String iconUrl = userValue.getAsString("imageURL");
            if (iconUrl != null && !iconUrl.isEmpty()) {
                imageLoader.display(iconUrl, imageView);
            } else {
                // Clearing the drawable keeps a recycled row from showing the previous user's
                // avatar.
                imageView.setImageDrawable(null);
            }

        } else if (type == 1) {
            // Group chat: the preview is cleared first, then filled only by the branch matching
            // the last message's contentType. A message that fits no branch, or whose JSON fails
            // to parse, leaves the preview empty.
            userValue = chatDatabase.getGroup(chatDatabase.getReadableDatabase(), refID);
            ((TextView) convertView.findViewById(R.id.content_text)).setText("");
            if(recordMessage!=null){
                // contentType "4" is an action notice stored as JSON with USERNAME, USER and
                // TEXTCODE. The readable text for TEXTCODE comes from the session, and a group
                // rename also appends GROUP_NAME.
                if ("4".equals(recordMessage.getAsString("contentType"))) {
                    String messageText = recordMessage.getAsString("content");
                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(messageText);
                        String userName = jObj.getString("USERNAME");
                        String appUserId = jObj.getString("USER");
                        String actionTexCode = jObj.getString("TEXTCODE");

                        if (actionTexCode.equals("MESSENGER_CHANGE_GROUP_NAME")) {
                            if (appUserId.equals(userID)) {
                                ((TextView) convertView.findViewById(R.id.content_text)).setText("You\n" + appHelper.getMessengerActionText(actionTexCode) + jObj.getString("GROUP_NAME"));
                            } else {
                                ((TextView) convertView.findViewById(R.id.content_text)).setText(userName + "\n" + appHelper.getMessengerActionText(actionTexCode) + jObj.getString("GROUP_NAME"));
                            }
                        } else {

                            if (appUserId.equals(userID)) {
                                ((TextView) convertView.findViewById(R.id.content_text)).setText("You\n" + appHelper.getMessengerActionText(actionTexCode));
                            } else {
                                ((TextView) convertView.findViewById(R.id.content_text)).setText(userName + "\n" + appHelper.getMessengerActionText(actionTexCode));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("3".equals(recordMessage.getAsString("contentType"))) {
                    // contentType "3" is a shared page stored as JSON; its page_name follows the
                    // session's "shared" text in the preview.
                    String messageText = recordMessage.getAsString("content");
                    JSONObject jObj = null;

                    String senderName = recordMessage.getAsString("senderName");


                    try {
                        jObj = new JSONObject(messageText);

                        // A missing sender name is read from the user table and written back into
                        // recordMessage, because the lines below read it from there.
                        if (senderName == null) {
                            ContentValues value = chatDatabase.getUser(chatDatabase.getReadableDatabase(), recordMessage.getAsString("senderID"));
                            recordMessage.put("senderName", value.getAsString("userName"));
                        }
                        if (userID.equals(recordMessage.getAsString("senderID"))) {
                            ((TextView) convertView.findViewById(R.id.content_text)).setText("You\n" + appHelper.getMessengerActionText("shared") + jObj.getString("page_name") + " page");
                        } else {
                            ((TextView) convertView.findViewById(R.id.content_text)).setText(recordMessage.getAsString("senderName") + "\n" + appHelper.getMessengerActionText("shared") + jObj.getString("page_name") + " page");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (userID.equals(recordMessage.getAsString("senderID"))) {
                    if (recordMessage.getAsString("content") != null) {
                        ((TextView) convertView.findViewById(R.id.content_text)).setText("You :\n" + recordMessage.getAsString("content"));
                    }
                } else {
                    if (recordMessage.getAsString("senderID") != null) {
                        if (recordMessage.getAsString("content") != null) {
                            if (recordMessage.getAsString("senderName") == null) {
                                ContentValues value = chatDatabase.getUser(chatDatabase.getReadableDatabase(), recordMessage.getAsString("senderID"));
                                recordMessage.put("senderName", value.getAsString("userName"));
                            }
                            ((TextView) convertView.findViewById(R.id.content_text)).setText(recordMessage.getAsString("senderName") + " :\n" + recordMessage.getAsString("content"));
                        }
                    }
                }
            }


            ((TextView) convertView.findViewById(R.id.user_name)).setText(userValue.getAsString("groupName"));
            ((TextView) convertView.findViewById(R.id.last_seen)).setText(seenText);
            ((ImageView) convertView.findViewById(R.id.user_icon)).setImageResource(R.drawable.group_icon);
        }

        // Every row is forced to 80 dp high. A freshly inflated cell has no list params yet, so
        // new ones are made; a recycled cell's params are changed in place.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) AppSession.scaleDp(80, context));
        } else {
            params.height = (int) AppSession.scaleDp(80, context);
        }
        convertView.setLayoutParams(params);
        // Overwrites any tag left from a recycled use, so the view always carries its current
        // position.
        convertView.setTag(position);
        return convertView;
    }



}

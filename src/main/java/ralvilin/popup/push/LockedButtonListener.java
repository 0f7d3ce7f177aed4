/*
 * Runs the chat's locked action when its button is tapped. lockedJsonStr is turned into a
 * JSONObject and given to AppSession.handleServerAction, with ChatDetails as the second argument.
 */
package ralvilin.popup.push;

import android.view.View;

import ralvilin.popup.function.AppSession;

import org.json.JSONException;
import org.json.JSONObject;

final class LockedButtonListener implements View.OnClickListener {
    final ChatDetails chatDetails;

    LockedButtonListener(ChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }

    public final void onClick(View v) {
        try {
            // A bare body such as "a":1 becomes {"a":1}. The wrapped text is stored back, so later
            // taps skip this step.
            if (!chatDetails.lockedJsonStr.startsWith("{"))
                chatDetails.lockedJsonStr = ("{" + chatDetails.lockedJsonStr + "}");
            // Stored statically before the action runs; malformed JSON is only logged.
            AppSession.lockedChatSenderId = chatDetails.chatValues.getAsString("refID");
            JSONObject lockedJson = new JSONObject(chatDetails.lockedJsonStr);
            chatDetails.appHelper.handleServerAction(chatDetails.context, chatDetails, lockedJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

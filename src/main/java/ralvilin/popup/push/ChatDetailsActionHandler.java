/*
 * An AppSession.ActionCallback that ChatDetails registers in onCreate; it only keeps a reference
 * to that screen.
 */
package ralvilin.popup.push;

import ralvilin.popup.function.AppSession;

final class ChatDetailsActionHandler extends AppSession.ActionCallback {
    ChatDetails chatDetails;

    ChatDetailsActionHandler(ChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }
}

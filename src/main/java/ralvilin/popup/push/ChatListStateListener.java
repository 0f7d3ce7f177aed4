/*
 * Lets AppSession chat actions reach ChatList: a confirm reloads the chat list, and a dismiss does
 * nothing.
 */
package ralvilin.popup.push;

import ralvilin.popup.function.AppSession;

final class ChatListStateListener implements AppSession.ChatActionListener {
    final ChatList chatList;
    ChatListStateListener(ChatList chatList) {
        this.chatList = chatList;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onConfirm() {
        chatList.loadChats();
    }
}

package ralvilin.popup.function;

/**
 * When run, syncs pending messages for the context held by the given SendMessageTask.
 */
final class SendNextPendingRunnable implements Runnable {

	final AppSession.SendMessageTask callback;
	
	SendNextPendingRunnable(AppSession.SendMessageTask callback) {
		
		this.callback = callback;
	}
	
	@Override
	public final void run() {
		
		AppSession.syncPendingMessages(callback.context);
	}
}

/*
 * Defers a static AppSession.syncPendingMessages call; only the task's context is used, and it is
 * read when the runnable executes, not when it is built.
 */
package ralvilin.popup.function;

/**
 * When run, syncs pending messages for the context held by the given SendMessageTask.
 */
final class SendNextPendingRunnable implements Runnable {

	final AppSession.SendMessageTask task;
	
	SendNextPendingRunnable(AppSession.SendMessageTask task) {
		
		this.task = task;
	}
	
	@Override
	public final void run() {
		
		AppSession.syncPendingMessages(task.context);
	}
}

package ralvilin.popup.function;

/**
 * Runnable that calls touch() on the held ImageDownloader when it runs.
 */
final class IdleTouchRunnable implements Runnable {

	final ImageDownloader task;
	
	IdleTouchRunnable(ImageDownloader task) {
		
		this.task = task;
	}
	
	@Override
	public final void run() {
		
		task.touch();
	}
}

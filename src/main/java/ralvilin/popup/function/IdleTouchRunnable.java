/*
 * Wraps a deferred touch() of one ImageDownloader, fixed at construction, so the call can be
 * queued as a Runnable.
 */
package ralvilin.popup.function;

/**
 * Runnable that calls touch() on the held ImageDownloader when it runs.
 */
final class IdleTouchRunnable implements Runnable {

	final ImageDownloader downloader;
	
	IdleTouchRunnable(ImageDownloader downloader) {
		
		this.downloader = downloader;
	}
	
	@Override
	public final void run() {
		
		downloader.touch();
	}
}

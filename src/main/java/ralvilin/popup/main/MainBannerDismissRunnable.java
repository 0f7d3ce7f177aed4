/*
 * Defers hiding MainActivity's success banner; the activity's appUtil and context are read when
 * the runnable executes, not when it is created.
 */
package ralvilin.popup.main;

final class MainBannerDismissRunnable implements Runnable {
    final MainActivity mainActivity;

    MainBannerDismissRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Hides the success banner through appUtil.
     */
    @Override
    public final void run() {
        this.mainActivity.appUtil.hideSuccessBanner(this.mainActivity.context);
    }
}

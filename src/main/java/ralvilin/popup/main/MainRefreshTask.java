package ralvilin.popup.main;

final class MainRefreshTask implements Runnable {
    final MainActivity mainActivity;

    MainRefreshTask(MainActivity mainActivity) {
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

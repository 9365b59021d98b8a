/*
 * Finishes the activity reached through the callback's listener. It is posted with a delay after a
 * successful reset.
 */
package com.seltedor.opro9home.ui.login;

class FinishRunnable implements Runnable {
    private final ResetCallback callback;

    FinishRunnable(ResetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.finish();
    }
}

/*
 * Runnable that cancels an AsyncTask that is still pending or running, allowing its thread to be
 * interrupted, and leaves a finished task alone.
 */
package app.cvi.task;

import android.os.AsyncTask;

public final class TaskCanceller implements Runnable
{
    private AsyncTask task;

    public TaskCanceller(AsyncTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        switch (task.getStatus())
        {
            case FINISHED: {
                break;
            }
            case RUNNING:
            case PENDING: {
                task.cancel(true);
            }
        }
    }
}

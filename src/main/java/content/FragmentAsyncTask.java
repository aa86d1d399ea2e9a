package content;

import android.os.AsyncTask;
import android.os.SystemClock;

/**
 * Basis-AsyncTask, der an ein Fragment gebunden ist.
 */
public abstract class FragmentAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected android.support.v4.app.Fragment fragment;

    public FragmentAsyncTask(android.support.v4.app.Fragment owner) {
        if (owner == null) {
            throw new IllegalArgumentException("Fragment is null");
        }
        this.fragment = owner;
    }

    protected final void sleepUntil(long time) {
        // sleepUntil compares against thread CPU time, so time is expected on that same clock.
        long current = SystemClock.currentThreadTimeMillis();
        if (current < time) {
            SystemClock.sleep(time - current);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // setRetainInstance is called with false on both cancel and normal finish, and with true
        // before the start, so each run ends with a matching false.
        fragment.setRetainInstance(false);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        fragment.setRetainInstance(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        fragment.setRetainInstance(true);
    }
}

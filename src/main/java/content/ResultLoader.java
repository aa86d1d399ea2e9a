/*
 * Caches the most recent result of a background load and gives subclasses a hook to release
 * results that are replaced, cancelled or arrive after reset. Start, stop and reset move the cache
 * and the protected started flag through the loader lifecycle. Subclasses decide, through
 * isContentChanged and shouldAbandon, when started is set and cleared.
 */
package content;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class ResultLoader<D> extends AsyncTaskLoader<D> {

    protected D result;
    protected boolean started;

    public ResultLoader(Context context) {
        super(context);
    }

    @Override
    public void onCanceled(D data) {
        if (data != null) {
            releaseResult(data);
        }
    }

    public final void redeliverResult() {
        deliverResult(result);
    }

    @Override
    public final void deliverResult(D data) {
        if (isReset()) {
            if (data != null) {
                releaseResult(data);
            }
        } else {
            D oldData = result;
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }

            if (oldData != null && oldData != data) {
                releaseResult(oldData);
            }
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (result != null) {
            releaseResult(result);
            result = null;
        }

        // started is cleared only when a subclass asks to abandon.
        if (started && shouldAbandon()) {
            started = false;
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }

        if (!started) {
            started = isContentChanged();
        }

        // A reload runs when content has changed or when nothing is cached yet.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void releaseResult(D data) {
    }

    protected boolean isContentChanged() {
        return false;
    }

    protected boolean shouldAbandon() {
        return false;
    }
}

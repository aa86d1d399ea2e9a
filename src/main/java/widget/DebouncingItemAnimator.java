/*
 * Skips add animations for 300 ms after the first add this animator sees, finishing those adds at
 * once and returning false. Adds after that window animate as usual.
 */
package widget;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

public final class DebouncingItemAnimator extends DefaultItemAnimator {
    @Override
    public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
        final long time = System.currentTimeMillis();
        if (firstEventTime == 0) {
            firstEventTime = time;
        }

        if ((time - firstEventTime) < 300) {
            dispatchAddFinished(viewHolder);
            return false;
        }

        return super.animateAdd(viewHolder);
    }

    private long firstEventTime;
}

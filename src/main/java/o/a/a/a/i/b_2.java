/*
 * Keeps event listeners in a copy-on-write list and exposes their count and an iterator over them.
 * Because the list copies itself on each change, an iterator walks a snapshot and is not disturbed
 * by later changes.
 */
package o.a.a.a.i;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dinleyici listesi.
 */
public class b_2 implements Serializable, Iterable<EventListener> {

    private final CopyOnWriteArrayList<EventListener> a
        = new CopyOnWriteArrayList<EventListener>();

    /**
     * Bu listedeki dinleyici miktarını edinir.
     *
     * @return Bu listedeki dinleyici miktarı
     */
    public int a() {
        return a.size();
    }

    // -----------------------------------------------------------------------------
    // T - Iterable
    // -----------------------------------------------------------------------------

    @Override
    public Iterator<EventListener> iterator() {
        return a.iterator();
    }
}

/*
 * Lets several watchers share a single native FileObserver for each path. startWatching adds the
 * instance to a static registry and creates or widens an inner PathObserver for its path.
 * stopWatching removes it and stops the inner observer once no registered instance uses that path.
 * dispatchEvent passes each inner observer's events to every registered instance on the same path
 * whose mask covers the event and whose filter accepts the file. Both static lists are changed
 * only while the lock on registeredObservers is held.
 */
package content;

import android.os.FileObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Verteilte FileObserver-Instanz, die Ereignisse eines Pfads an alle registrierten Beobachter verteilt
 */
public abstract class SharedFileObserver extends FileObserver {
    private static final String tag = SharedFileObserver.class.getSimpleName();
    private static final ArrayList<PathObserver> innerObservers = new ArrayList<>(6);
    private static final ArrayList<SharedFileObserver> registeredObservers = new ArrayList<>(6);
    private FileFilter fileFilter;
    private int mask;
    private File path;

    public SharedFileObserver(String pathName, int event) {
        super(pathName, event);
        path = new File(pathName);
        mask = event;
    }

    private static PathObserver findInnerObserver(File path) {
        for (PathObserver observer : innerObservers) {
            if (observer.path.equals(path)) {
                return observer;
            }
        }
        return null;
    }

    /**
     * Verteilt ein Ereignis an alle registrierten Beobachter des angegebenen Pfads
     */
    protected static void dispatchEvent(File folder, String name, int event) {
        // A null name gives a null file, which is passed to the filter as it is.
        File file = (name != null) ? new File(folder, name) : null;
        ArrayList<SharedFileObserver> observers;
        synchronized (registeredObservers) {
            // A copy is taken under the lock, so callbacks can start or stop watchers without
            // changing the list being iterated.
            observers = new ArrayList<>(registeredObservers);
        }
        for (SharedFileObserver observer : observers) {
            // The instance's mask must contain every bit of the event. For example, a mask of
            // CREATE|DELETE receives CREATE but not CLOSE_WRITE.
            if (observer.path.equals(folder) && (observer.mask & event) == event) {
                if (observer.fileFilter == null || observer.fileFilter.accept(file)) {
                    observer.onEvent(event, name);
                }
            }
        }
    }

    private static void addInnerObserver(File path, int mask) {
        // Einfügen oder Aktualisieren
        PathObserver observer = findInnerObserver(path);
        if (observer != null) {
            // The inner mask only grows. If the existing mask already covers the request, nothing
            // changes. Otherwise the old observer is replaced by one watching the union, for
            // example CREATE|DELETE plus CLOSE_WRITE.
            int oldMask = observer.mask;
            // Maske enthalten, fertig
            if ((oldMask & mask) == mask) {
                return;
            } else {
                // Masken kombinieren, ersetzen
                mask |= oldMask;
                observer.stopWatching();
                innerObservers.remove(observer);
            }
        }
        // Neuen erstellen
        observer = new PathObserver(path.getPath(), mask);
        observer.startWatching();
        innerObservers.add(observer);
    }

    private static void removeInnerObserver(File path) {
        // Wenn ein weiterer Beobachter zugreift
        for (SharedFileObserver observer : registeredObservers) {
            if (observer.path.equals(path)) {
                return;
            }
        }
        // Beenden Sie jeden Beobachter
        for (Iterator<PathObserver> iterator = innerObservers.iterator(); iterator.hasNext(); ) {
            PathObserver observer = iterator.next();
            if (observer.path.equals(path)) {
                observer.stopWatching();
                iterator.remove();
            }
        }
    }

    @Override
    public final void startWatching() {
        synchronized (registeredObservers) {
            // Repeated start calls are ignored, so an instance is registered at most once. Stop
            // calls on an unregistered instance are ignored the same way.
            if (registeredObservers.contains(this)) {
                return;
            }
            registeredObservers.add(this);
            addInnerObserver(path, mask);
        }
    }

    @Override
    public final void stopWatching() {
        synchronized (registeredObservers) {
            if (!registeredObservers.contains(this)) {
                return;
            }
            registeredObservers.remove(this);
            removeInnerObserver(path);
        }
    }

    public void setFileFilter(FileFilter filter) {
        fileFilter = filter;
    }

    /**
     * Dateiobserver innerhalb von SharedFileObserver
     */
    private static final class PathObserver extends FileObserver {
        File path;
        int mask;

        public PathObserver(String path1, int mask1) {
            super(path1, mask1);
            path = new File(path1);
            mask = mask1;
        }

        @Override
        public void onEvent(int event, String name) {
            // The event is masked before dispatch, and an event with no bits left is dropped.
            event &= 4095;
            if (event != 0) {
                dispatchEvent(path, name, event);
            }
        }
    }
}

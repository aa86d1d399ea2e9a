/*
 * Loads a directory's entries as a File array, filtered and optionally sorted, and keeps a path
 * observer on that directory while the loader is active. isContentChanged creates the directory if
 * needed and starts the observer, shouldAbandon stops it, and setDirectory moves an observer that
 * is already running to the new path. Observer events reach the loader on the main thread.
 * Attribute and close-after-write events trigger redeliverResult, and every other watched event
 * triggers onContentChanged.
 */
package content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Ein Loader, der die Einträge eines Verzeichnisses lädt.
 */
public final class FileListLoader extends ResultLoader<File[]> {
    private PathObserver observer;
    private FileFilter fileFilter;
    private Comparator<File> comparator;
    private File directory;

    public FileListLoader(Context context) {
        super(context);
    }

    /**
     * Verwaltet den Beobachter des Quellpfades
     */
    @Override
    protected boolean isContentChanged() {
        super.isContentChanged();
        // The observer is created only once, and later calls keep the existing one. With no
        // directory set, false is returned and nothing is watched.
        if (observer == null) {
            if (directory == null) {
                return false;
            }
            // The directory is created first so that a path that does not exist yet can still be
            // watched. The result of mkdirs is not checked.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            observer = new PathObserver(this, directory.getPath());
            observer.startWatching();
        }
        return true;
    }

    @Override
    protected boolean shouldAbandon() {
        super.shouldAbandon();
        // Quellverzeichnis
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
        return true;
    }

    @Override
    public File[] loadInBackground() {
        if (directory == null) {
            return null;
        }
        // listFiles returns null when the path cannot be listed, and that null becomes the result.
        // Otherwise the array is sorted in place.
        File[] entries = directory.listFiles(fileFilter);
        if (comparator != null && entries != null) {
            Arrays.sort(entries, comparator);
        }
        return entries;
    }

    public void setComparator(Comparator<File> comparator1) {
        comparator = comparator1;
    }

    public void setDirectory(File path) {
        directory = path;
        // Verzeichnisüberwachung stoppen
        if (observer != null) {
            observer.stopWatching();
            // Neues Verzeichnis beobachten, wenn möglich
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                observer = new PathObserver(this, directory.getPath());
                observer.startWatching();
            } else {
                observer = null;
            }
        }
    }

    public void setFileFilter(FileFilter filter) {
        fileFilter = filter;
    }

    /**
     * Überwacht ein Verzeichnis und meldet Änderungen an den Loader
     */
    private static final class PathObserver extends SharedFileObserver implements Handler.Callback {
        private Handler handler;
        private WeakReference<FileListLoader> owner;

        public PathObserver(FileListLoader loader, String path) {
            super(path, CREATE | DELETE | DELETE_SELF | MOVED_FROM | MOVED_TO | CLOSE_WRITE | ATTRIB);
            owner = new WeakReference<>(loader);
            // Events arrive on the FileObserver thread, and the handler moves them onto the main
            // looper. The weak reference lets the loader be collected while the observer is still
            // registered.
            handler = new Handler(Looper.getMainLooper(), this);
        }

        @Override
        public boolean handleMessage(Message message) {
            // If the loader has already been collected, the message is dropped.
            FileListLoader loader = owner.get();
            if (loader == null) {
                return false;
            }
            switch (message.what) {
                case 1:
                    loader.redeliverResult();
                    return true;
                case 2:
                    loader.onContentChanged();
                    return true;
            }
            return false;
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case ATTRIB:
                case CLOSE_WRITE:
                    handler.sendEmptyMessage(1);
                    break;
                default:
                    handler.sendEmptyMessage(2);
            }
        }
    }
}

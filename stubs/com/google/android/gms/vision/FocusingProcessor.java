package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for the Play services vision API, written for this project. Follows one item, chosen
 * by selectFocus, across frames and tells the tracker when a new one is chosen; the focus is
 * dropped once the item has been missing for more than MAX_GAP frames.
 */
public abstract class FocusingProcessor<T> implements Detector.Processor<T> {

    private static final int MAX_GAP = 3;

    private final Detector<T> detector;
    private final Tracker<T> tracker;
    private boolean focused;
    private int focusId;
    private int missed;

    public FocusingProcessor(Detector<T> detector, Tracker<T> tracker) {
        this.detector = detector;
        this.tracker = tracker;
    }

    /**
     * Called only with at least one item; returns the id of the item to follow.
     */
    public abstract int selectFocus(Detector.Detections<T> detections);

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        if (items.size() == 0 || (focused && items.indexOfKey(focusId) < 0)) {
            if (focused && ++missed > MAX_GAP)
                focused = false;
            return;
        }
        missed = 0;
        if (!focused) {
            focusId = selectFocus(detections);
            focused = true;
            detector.setFocus(focusId);
            // Only onNewItem is called here; Play services also calls onUpdate, onMissing and
            // onDone.
            tracker.onNewItem(focusId, items.get(focusId));
        }
    }

    @Override
    public void release() {
        focused = false;
    }
}

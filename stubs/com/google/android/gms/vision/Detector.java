package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for the Play services vision API, written for this project: finds items in a frame
 * and hands them to its processor.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public boolean setFocus(int id) {
        return true;
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public synchronized void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null)
            processor.receiveDetections(new Detections<>(items));
    }

    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /**
     * Holds only the items; the Play services Detections also gives the frame metadata and whether
     * the detector was operational.
     */
    public static class Detections<T> {

        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {

        void receiveDetections(Detections<T> detections);

        void release();
    }
}

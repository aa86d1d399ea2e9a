package com.google.android.gms.vision;

/**
 * Stand-in for the Play services vision API, written for this project: told of each item a
 * FocusingProcessor starts to follow.
 */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }
}

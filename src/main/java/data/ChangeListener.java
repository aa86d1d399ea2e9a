package data;

/**
 * The meaning of the property value is decided by the code that notifies observers.
 */
public interface DocumentObserver {
    void onChanged(int property);
}

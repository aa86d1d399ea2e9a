/*
 * Callback receiving an int that identifies which property has changed.
 */
package data;

public interface ChangeListener {
    void onChanged(int property);
}

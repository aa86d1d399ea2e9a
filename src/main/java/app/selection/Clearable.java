/*
 * Contract for an object whose state is reset by one call.
 */
package app.selection;

public interface Clearable
{
    void clear();
}

/*
 * Lets an adapter supply the object whose text labels a position.
 */
package widget;

public interface SectionProvider {
    Object getSectionForPosition(int position);
}

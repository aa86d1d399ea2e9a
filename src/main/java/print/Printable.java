package print;

/*
    Marker for objects that can be handed to a print job.
 */
public interface Printable {
}

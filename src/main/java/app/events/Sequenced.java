package app.events;

/**
 * An item with a position in the upload sequence and a size in bytes.
 */
public interface Sequenced {

    int getSequence();

    int getSize();
}

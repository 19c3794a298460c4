package app.events;

/**
 * An item known by an id.
 */
public interface Identifiable {

    String getId();

    int getId2();
}

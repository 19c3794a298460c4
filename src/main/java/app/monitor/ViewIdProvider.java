/*
 * Exposes an integer id through a single getter for implementing types.
 */
package app.monitor;

public interface ViewIdProvider {

    int getId();

}

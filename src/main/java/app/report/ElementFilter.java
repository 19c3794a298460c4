package app.report;

/**
 * Told when a report result says the report server saw a security breach.
 */
public interface ElementFilter {

    void onSecurityBreach();
}

package config;

/**
 * The application's report credentials.
 */
public interface AppSettings {

    /** The key the report server knows this application and device by, or null without one. */
    String getChallengeKey();
}

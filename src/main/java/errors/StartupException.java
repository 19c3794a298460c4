package errors;

/**
 * Startup check failure (StartupChecks). Codes: 0 minimum SDK, 1 maximum SDK (non-fatal), 3 url,
 * appid or CUID, 4 recursion, 5 INTERNET permission, 6 and 7 local configuration, 8 not monitored
 * or opted out, 9 hardening without local configuration.
 */
public class StartupException extends CodedException {

    public StartupException(String message, int code) {
        super(message, code);
    }
}

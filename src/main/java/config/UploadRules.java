package config;

/**
 * Whether data may be uploaded now (e.g. Wi-Fi only restrictions).
 */
public interface UploadRules {

    boolean isUploadAllowed();
}

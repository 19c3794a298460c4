/*
 * Exposes the scale factor and quality of an image compression setting.
 */
package config;

public interface ImageSettings {

    int getScale();

    int getQuality();

}

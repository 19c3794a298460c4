package app.monitor;

/**
 * Turns on the reduced ("light") recording mode when the device state is poor.
 */
public interface LightModeSwitch {

    void enable();
}

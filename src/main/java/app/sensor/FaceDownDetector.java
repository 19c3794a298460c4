/*
 * Tracks whether the device lies screen-down by using the accelerometer, with all state held in
 * static fields. register does its setup on an AsyncTask background thread. There it gets a
 * SensorManager through a decoded service name and looks up the default accelerometer. It then
 * attaches a listener that rewrites deviceFaceDown from each reading's z value, and only after
 * that sets isRegistered. isDeviceFaceDown reads the two flags under separate locks and reports
 * false until that setup has finished.
 */
package app.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;

import app.util.StringDecoder;

public class FaceDownDetector {


    /**
     * Null when the device has no default accelerometer, in which case no listener is ever
     * attached.
     */
    private static Sensor accelerometer;


    static Sensor getAccelerometer() {
        return accelerometer;
    }

    static void setAccelerometer(Sensor accelerometer) {
        FaceDownDetector.accelerometer = accelerometer;
    }

    static void setSensorManager(SensorManager sensorManager) {
        FaceDownDetector.sensorManager = sensorManager;
    }

    private static SensorManager sensorManager;





    static Object getIsRegisteredLock() {
        return isRegisteredLock;
    }
    /**
     * Read and written by this class only under isRegisteredLock.
     */
    public static boolean isRegistered = false;





    static SensorEventListener getListener() {
        return listener;
    }



    static void setListener(SensorEventListener listener) {
        FaceDownDetector.listener = listener;
    }

    private static SensorEventListener listener;


    static Object getDeviceFaceDownLock() {
        return deviceFaceDownLock;
    }

    private static final Object deviceFaceDownLock = new Object();
    private static final Object isRegisteredLock = new Object();


    static SensorManager getSensorManager() {
        return sensorManager;
    }


    /**
     * Written from the sensor callback and read by isDeviceFaceDown, both under
     * deviceFaceDownLock.
     */
    public static boolean deviceFaceDown = false;


    /**
     * Checking isRegistered first means the result is false before setup completes, whatever
     * deviceFaceDown holds.
     */
    public static boolean isDeviceFaceDown() {
        synchronized (isRegisteredLock) {
            if (!isRegistered) {
                return false;
            }
        }
        synchronized (deviceFaceDownLock) {
            return deviceFaceDown;
        }
    }




    public static void register(Context applicationContext) {
        new AsyncTask<Context, Void, Void>() {

            @Override
            protected Void doInBackground(Context... contexts) {
                // contexts[0] is the context handed to execute below.
                setSensorManager((SensorManager) contexts[0].getSystemService(StringDecoder.decode("J4qx")));
                setAccelerometer(getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                // With no accelerometer, the listener stays unset and isRegistered stays false, so
                // isDeviceFaceDown keeps returning false.
                if (getAccelerometer() != null) {

                    setListener(new SensorEventListener() {


                        @Override
                        public void onSensorChanged(SensorEvent sensorEvent) {

                            // values[2] is the z-axis acceleration in m/s²; it is about +9.81 when
                            // the device lies flat face-up and about -9.81 when it lies face-down.
                            float z = sensorEvent.values[2];

                            // z-acceleration below -9 means the screen points to the ground
                            synchronized (getDeviceFaceDownLock()) {
                                // For example, z = -9.5 sets true, while z = -9.0 exactly, or any
                                // tilt that lifts z above -9, sets false.
                                deviceFaceDown = z >= -9.0f ? false: true;
                            }
                        }

                        @Override
                        public void onAccuracyChanged(Sensor sensor, int i) {

                        }

                    });

                    getSensorManager().registerListener(getListener(), getAccelerometer(), SensorManager.SENSOR_DELAY_NORMAL);

                    // Marked registered only after registerListener returns, so a true
                    // isRegistered implies the listener was already handed to the sensor manager.
                    synchronized (getIsRegisteredLock()) {
                        isRegistered = true;
                    }
                }
                return null;
            }
        }.execute(applicationContext);



    }

}

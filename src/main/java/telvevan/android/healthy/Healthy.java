/*
 * Cordova plugin that passes a single "startHealthy" action to the HealthyPartner SDK. initialize
 * sets up the SDK with the application context and logs any failure instead of throwing. execute
 * stores the callback in a static field, and the request path reads an order id and an hour count
 * from the arguments. It then computes an absolute expiry time, registers the order, starts the
 * urine test, and reports OK, IO_EXCEPTION for an empty id, or an error message.
 */
package telvevan.android.healthy;

import android.util.Log;

import io.healthy.sdk.HealthyPartner;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Healthy extends CordovaPlugin {
    /**
     * Static and overwritten on every execute, so replies always go to the most recent caller.
     */
    public static CallbackContext mCallbackContext = null;
    public static PluginResult mPluginResult = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView){
        try{
            super.initialize(cordova, webView);
            HealthyPartner.init(cordova.getActivity().getApplicationContext());
        }
        catch(Exception error) {
            Log.e("Healthy", "Error: initialize Healthy Plugin Error: Exception: "+error.toString());
        }
    }
    /**
     * An unknown action both sends INVALID_ACTION and returns false.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        if(action.equals("startHealthy")) {
            this.startHealthyRequestSender(args);
        }
        else{
            mPluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
            mCallbackContext.sendPluginResult(mPluginResult);
            return false;
        }
        return true;
    }
    private void startHealthyRequestSender(JSONArray args){
        try{
            String orderId = args.getString(0);
            // The hour count arrives as a string; a non-numeric value throws
            // NumberFormatException, which the catch below reports through the callback.
            Long retryHours = Long.parseLong(args.getString(1));
            if ((orderId != null) && (orderId.length() > 0)) {
                // Expiry is an absolute time in epoch milliseconds, not a duration.
                long expiryDate = 0;
                // Zero hours means the order stays valid for one day
                if (retryHours == 0) {
                    expiryDate = System.currentTimeMillis() + 86400000;
                }
                else {
                    // For example, retryHours 2 gives now plus 7,200,000 ms; a negative count
                    // gives a time already past.
                    expiryDate = System.currentTimeMillis() + (retryHours*3600000);
                }
                HealthyPartner.getInstance().setOrderId(orderId, expiryDate);
                HealthyPartner.getInstance().startUrineTest(cordova.getActivity());
            }
            else {
                // An empty or null order id is reported with the IO_EXCEPTION status, and neither
                // SDK call is made.
                mPluginResult = new PluginResult(PluginResult.Status.IO_EXCEPTION);
                mCallbackContext.sendPluginResult(mPluginResult);
                return;
            }
            // OK is sent once both SDK calls return without throwing.
            mPluginResult = new PluginResult(PluginResult.Status.OK);
            mCallbackContext.sendPluginResult(mPluginResult);
        }
        catch(Exception error){
            Log.e("Healthy", "Error: Start Healthy Request Sender Error: Exception: "+error.toString());
            // The callback receives the exception's text as its error message.
            mCallbackContext.error(error.toString());
            mPluginResult = new PluginResult(PluginResult.Status.ERROR);
        }
    }
}

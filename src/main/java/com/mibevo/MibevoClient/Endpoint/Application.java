/*
 * Wraps a native object whose address is kept in objPtr, created from an Endpoint or from an
 * existing pointer and destroyed once by dispose or finalize. Each public method passes objPtr and
 * its arguments to a matching native method and returns that method's result.
 * registerUpdaterEventListener keeps one listener in a field shared by the two private relay
 * methods, which forward download outcomes to it and do nothing when none is set.
 */
package com.mibevo.MibevoClient.Endpoint;

// The methods of this class can be used for downloading and updating application
// installation of the device
public class Application {

    private long objPtr;

    private native long constructNative(Endpoint Endpointobj);
    
    private native void destructNative(long ptr);
    private native boolean registerUpdaterEventListenerNative(long ptr);
    private native boolean startUpdateServiceNative(long ptr, String manifestUrl, String appID, String sdkVersion, String manifestSigningCert, String updaterDownloadFolder, String appVersion);
    private native void stopUpdateServiceNative(long ptr);
    private native void setWebProxyCredentialsNative(long ptr, String username, String password);

    private native long constructCopyNative(long objPtr);

    public long GetObjectPtr() { return objPtr; }

    /**
     * Zeroing after destruction makes any later call a no-op, such as the finalize that follows an
     * explicit dispose.
     */
    protected void dispose() {
        if (objPtr != 0) {
            destructNative(objPtr);
        }
        objPtr = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Keeps the pointer returned by constructCopyNative, not cptr, so dispose destroys only that
     * returned handle.
     */
    public Application(long cptr) {
        objPtr = constructCopyNative(cptr);
    }

    public Application(Endpoint Endpointobj) {
        objPtr = constructNative(Endpointobj);
    }

    public interface IRegisterUpdaterEventListener {
        public void downloadCompletedCallback(String updateSourceFolderPath, String currentVersion);
        public void downloadFailedCallback(ApplicationDownloadFailedReason applicationdownloadfailedreason);
    }

    public boolean registerUpdaterEventListener( IRegisterUpdaterEventListener listener ) {
        // The listener is stored before native registration and replaces any earlier one, even if
        // registration returns false.
        this.RegisterUpdaterEventListener = listener;
        return registerUpdaterEventListenerNative(objPtr);
    }

    private void downloadCompletedCallback(String updateSourceFolderPath, String currentVersion) {
        if (this.RegisterUpdaterEventListener != null) {
            this.RegisterUpdaterEventListener.downloadCompletedCallback(updateSourceFolderPath, currentVersion);
        }
    }

    private void downloadFailedCallback(ApplicationDownloadFailedReason applicationDownloadFailedReason) {
        if (this.RegisterUpdaterEventListener != null) {
            this.RegisterUpdaterEventListener.downloadFailedCallback(applicationDownloadFailedReason);
        }
    }

    /**
     * Shared by both relay methods; it stays null until registerUpdaterEventListener is called.
     */
    private IRegisterUpdaterEventListener RegisterUpdaterEventListener = null;
    public boolean startUpdateService( String manifestUrl, String expectedAppID, String sdkVersion, String manifestSigningCert, String updaterDownloadFolder, String appVersion )
    {
        // expectedAppID is passed on as the native appID argument, and the boolean comes straight
        // from native code.
        return startUpdateServiceNative( objPtr, manifestUrl, expectedAppID, sdkVersion, manifestSigningCert, updaterDownloadFolder, appVersion);
    }
    public void stopUpdateService()
    {
        stopUpdateServiceNative( objPtr );
    }
    public void setWebProxyCredentials(String username, String password)
    {
        setWebProxyCredentialsNative( objPtr, username, password );
    }

    public enum ApplicationDownloadFailedReason {
        MIBEVO_APPLICATION_DOWNLOADFAILEDREASON_WebProxyAuthenticationRequired,
        MIBEVO_APPLICATION_DOWNLOADFAILEDREASON_MiscError
    }
}

/*
 * Wraps a native network object whose address is kept in objPtr, created either from CA
 * information or from an existing pointer, and destroyed once by dispose or finalize.
 * httpRequestASync stores the caller's callback in one field, then passes the request header and a
 * caller-chosen context number to native code. responseCB hands a response header and that number
 * to whichever callback was stored last. Because the field is shared, a later request replaces the
 * callback for earlier ones, so the context number is what tells responses apart. The request and
 * response headers are plain field holders compared field by field.
 */
package com.mibevo.MibevoClient.NetworkService;

// This class will be used to make a HTTPRequest
public class NetworkService {
    private long objPtr;

    private native long constructNative(NetworkServiceCAInfo parameters);
    private native void destructNative(long ptr);
    private native NetworkServiceErrorCode httpRequestASyncNative(long ptr, NetworkServiceRequestHeader networkServiceRequestHeader, long requestCBContext);

    private native long constructCopyNative(long objPtr);

    public long GetObjectPtr() { return objPtr; }

    /**
     * Zeroing after destruction turns any later call into a no-op, such as the one finalize makes
     * after an explicit dispose.
     */
    protected void dispose() {
        if (objPtr != 0) {
            destructNative(objPtr);
        }
        objPtr = 0;
    }

    /**
     * Releases the native object at collection if dispose was never called; super.finalize runs
     * even if dispose throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Wraps the pointer returned by constructCopyNative, not cptr itself, so dispose destroys only
     * that returned handle.
     */
    public NetworkService(long cptr) {
        objPtr = constructCopyNative(cptr);
    }

    public NetworkService(NetworkServiceCAInfo parameters) {
        objPtr = constructNative(parameters);
    }

    public interface IHttpRequestASync {
        public void responseCB (NetworkServiceResponseHeader networkServiceResponseHeader, long requestCBContext);
    }

    private IHttpRequestASync HttpRequestASync = null;
    /**
     * The response is dropped without effect if no callback has been stored yet.
     */
    private void responseCB (NetworkServiceResponseHeader networkServiceResponseHeader, long requestCBContext) {
        if (this.HttpRequestASync != null) {
            this.HttpRequestASync.responseCB(networkServiceResponseHeader, requestCBContext);
        }
    }
    public NetworkServiceErrorCode httpRequestASync(NetworkServiceRequestHeader networkServiceRequestHeader, IHttpRequestASync iHttpRequestASync, long requestCBContext)
    {
        // Replaces any callback from an earlier call before the request is sent.
        this.HttpRequestASync = iHttpRequestASync;
        return httpRequestASyncNative( objPtr, networkServiceRequestHeader, requestCBContext );
    }

    public enum NetworkServiceErrorCode
    {
        MIBEVO_NETWORKSERVICE_ERRORCODE_Ok,
        MIBEVO_NETWORKSERVICE_ERRORCODE_Error,
        MIBEVO_NETWORKSERVICE_ERRORCODE_MandatoryParamsMissing,
        MIBEVO_NETWORKSERVICE_ERRORCODE_BadRequest,
        MIBEVO_NETWORKSERVICE_ERRORCODE_MaxSimultaneousRequestsReached,
        MIBEVO_NETWORKSERVICE_ERRORCODE_HttpRequestTimeOut
    }

    /**
     * This is a non-static inner class, so outside code creates it through an instance, as
     * service.new NetworkServiceRequestHeader().
     */
    public class NetworkServiceRequestHeader {
        public String requestMethod = "";
        public String requestUrl = "";
        public String requestPayload = "";
        public String userAuthUserName = "";
        public String userAuthUserPassword = "";
        public String webProxyUserName = "";
        public String webProxyUserPassword = "";
        public String userAuthToken = "";
        public String requestContentType = "";
        public String requestNumber = "";

        @Override
        /** equals() is used to compare if
         * the two objects of the class are same or not. */
        public boolean equals(Object obj)
        {
            // A null argument fails instanceof, so equals(null) returns false.
            if (!(obj instanceof NetworkServiceRequestHeader))
                return false;
            NetworkServiceRequestHeader rightSideComparison = (NetworkServiceRequestHeader)obj;
            // All ten fields must be non-null, since each one is dereferenced on this side.
            if( requestContentType.equals(rightSideComparison.requestContentType) &&
                    requestMethod.equals(rightSideComparison.requestMethod) &&
                    requestNumber.equals(rightSideComparison.requestNumber) &&
                    requestPayload.equals(rightSideComparison.requestPayload) &&
                    requestUrl.equals(rightSideComparison.requestUrl) &&
                    userAuthToken.equals(rightSideComparison.userAuthToken) &&
                    userAuthUserName.equals(rightSideComparison.userAuthUserName) &&
                    userAuthUserPassword.equals(rightSideComparison.userAuthUserPassword) &&
                    webProxyUserName.equals(rightSideComparison.webProxyUserName)&&
                    webProxyUserPassword.equals(rightSideComparison.webProxyUserPassword))
                return true;
            else
                return false;
        }
    }

    public class NetworkServiceResponseHeader {
        public int httpStatusCode;
        public String httpResponseContent = "";
        public int httpResponseContentSize;
        public String httpResponseContentType = "";
        public String requestNumber = "";
        public String webProxyIPAddress = "";
        public int webProxyIPPort;
        /**
         * values()[0] is the first constant, MIBEVO_NETWORKSERVICE_ERRORCODE_Ok, so a new header
         * reports success until it is set; the int fields start at 0.
         */
        public NetworkServiceErrorCode errorCode = NetworkServiceErrorCode.values()[0];

        @Override
        /** equals() is used to compare if
         * the two objects of the class are same or not. */
        public boolean equals(Object obj)
        {
            if (!(obj instanceof NetworkServiceResponseHeader))
                return false;
            NetworkServiceResponseHeader rightSideComparison = (NetworkServiceResponseHeader)obj;
            // The enum is compared with ==, which is exact for enum constants; the string fields
            // on this side must be non-null.
            if( errorCode == rightSideComparison.errorCode &&
                    httpResponseContent.equals(rightSideComparison.httpResponseContent) &&
                    httpResponseContentSize == (rightSideComparison.httpResponseContentSize) &&
                    httpResponseContentType.equals(rightSideComparison.httpResponseContentType) &&
                    httpStatusCode == (rightSideComparison.httpStatusCode) &&
                    requestNumber.equals(rightSideComparison.requestNumber) &&
                    webProxyIPAddress.equals(rightSideComparison.webProxyIPAddress) &&
                    webProxyIPPort == (rightSideComparison.webProxyIPPort) )
                return true;
            else
                return false;
        }
    }
}

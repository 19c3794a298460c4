/*
 * Lists the capture features, each with a fixed weight of 0, 20 or 100. allFeatures builds a new
 * array of all thirteen, in declaration order, on every call.
 */
package app.monitor;

public enum CaptureFeature {
    rawCapture(0),
    contentCapture(100),
    okhttpCapture(0),
    cpuProfiling(100),
    persistence(100),
    anrDetection(0),
    locationReporting(100),
    uploadByIds(0),
    batchReporting(100),
    clickmap(20),
    performanceThresholds(100),
    threadExecutor(0),
    maskingInfo(0);

    public final int featureWeight;


    CaptureFeature(int featureWeight) {
        this.featureWeight = featureWeight;
    }

    /**
     * A new array on each call, so callers can change it without affecting others.
     */
    public static CaptureFeature[] allFeatures(){
        CaptureFeature[] features = {rawCapture, contentCapture, okhttpCapture, cpuProfiling,
                persistence, anrDetection, locationReporting, uploadByIds, batchReporting, clickmap, performanceThresholds, threadExecutor, maskingInfo};
        return features;
    }
}

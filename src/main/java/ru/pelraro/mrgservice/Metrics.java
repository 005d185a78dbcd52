package ru.pelraro.mrgservice;

/**
 * Each metric is one addMetric request; TransferManager sends them in batches.
 */
public class Metrics {
    /**
     * The fields go into GET, the only part collectPendingMetrics keeps.
     */
    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSMap getParams = new MRGSMap("action", "addMetric");
        getParams.put("metricId", metricId);
        getParams.put("value", value);
        getParams.put("level", level);
        getParams.put("objectId", objectId);
        TransferManager.send(new MRGSMap("GET", getParams));
    }
}

/*
 * Records a campaign whose downloaded file failed its hash check as a metric; the id must be
 * numeric or Integer.valueOf throws.
 */
package ru.pelraro.mrgservice.advert;

import ru.pelraro.mrgservice.Metrics;

public class StatusReporter {
    /**
     * Report broken file
     *
     * @param id campaign id
     */
    public static void report(String id) {
        Metrics.addMetric(-11, 1, 0, Integer.valueOf(id));
    }
}

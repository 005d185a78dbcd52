/*
 * Reads the first four lines of /proc/meminfo on whatever thread runs it and converts them from kB
 * to MB. It then publishes total memory as a string on the shared DeviceInfo and clears its
 * fetchStarted flag when done.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

class MemInfoReader implements Runnable {
    final DeviceInfo device;

    MemInfoReader(DeviceInfo deviceInfo) {
        device = deviceInfo;
    }

    @Override
    public void run() {
        RandomAccessFile file = null;
        long total = 0L;

        try {
            try {
                file = new RandomAccessFile("/proc/meminfo", "r");
                long[] values = new long[4];

                // Each line has the form 'Name:   12345 kB'. The part after the colon, with the kB
                // suffix removed and trimmed, is parsed as a long.
                for (int i = 0; i < 4; i++) {
                    String[] split = file.readLine().split(":");
                    String value = split[1].replace("kB", "").trim();
                    values[i] = Long.parseLong(value);
                }

                // Integer division by 1024 converts kB to MB, so 2048000 kB becomes 2000. The
                // second to fourth values are summed as free memory.
                total = values[0] / 1024;
                long free = (values[1] + values[2] + values[3]) / 1024;
                // The usage percentage is only logged. For example, total 2000 and free 500 give
                // (1500 / 2000) * 100 = 75.
                int rate = (int) (((float)(total - free) / total) * 100.0F);
                Logger.verbose("total " + total + " free " + free + " rate " + rate);
            } catch (Exception ex) {
                Log.e(Logger.tag, ex.getMessage(), ex);
            }
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {
                    Log.e(Logger.tag, ex.getMessage(), ex);
                }
            }

            // This runs even after a failure. If reading or parsing threw before total was
            // assigned, fetchedValue becomes "0". fetchStarted is cleared in every case.
            device.fetchedValue = "" + total;
            device.fetchStarted = false;
        }
    }
}

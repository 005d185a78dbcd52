/*
 * Fetches the advertising id off the main thread and hands it to the callback, choosing the thread
 * by the uiThread flag. When the flag is false, delivery happens on the background thread inside
 * doInBackground. When it is true, delivery waits for onPostExecute on the UI thread.
 */
package ru.pelraro.mrgservice;

import android.os.AsyncTask;
import android.util.Log;

class DeviceIdTask extends AsyncTask<Void, Void, String> {
    final DeviceInfo device;
    final DeviceInfo.StringCallback callback;
    final boolean uiThread;

    DeviceIdTask(DeviceInfo deviceInfo, DeviceInfo.StringCallback stringCallback, boolean onUiThread) {
        device = deviceInfo;
        callback = stringCallback;
        uiThread = onUiThread;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d("MRGSDevice", (new StringBuilder()).append("AsyncTask.doInBackground() called with: callback = [").append(callback).append("] uiTread = ").append(uiThread).toString());
        device.fetchAdvertisingId();
        // Only the background path delivers here. The return value still reaches onPostExecute,
        // which checks the same flag, so the callback is not called twice.
        if (!uiThread) {
            callback.onResult(device.advertisingId);
        }
        // fetchAdvertisingId leaves its result in device.advertisingId, so the value is read from
        // that field rather than from the call.
        return device.advertisingId;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d("MRGSDevice", (new StringBuilder()).append("AsyncTask.onPostExecute() called with: callback = [").append(callback).append("] uiTread = ").append(uiThread).toString());
        if (uiThread)
            callback.onResult(s);
    }
}

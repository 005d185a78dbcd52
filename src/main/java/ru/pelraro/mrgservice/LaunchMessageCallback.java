package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the thread that called initialize. Each arg1 = 1000 message from the transfer loop tries
 * to send the stored referrer; once it is queued, the loop stops asking.
 */
final class LaunchMessageCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.arg1 == 1000) {
            if (MRGService.getInstance().sendPendingTracking()) {
                TransferManager.referrerChecked = true;
            }
            return true;
        }
        return false;
    }
}

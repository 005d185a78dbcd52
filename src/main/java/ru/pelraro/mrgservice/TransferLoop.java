/*
 * Body of the transfer thread. It restores the saved queue and waits briefly for the advertising
 * id. It then loops forever, processing the queue and posting periodic flush work, with
 * five-second sleeps in between.
 */
package ru.pelraro.mrgservice;

import android.os.Message;

final class TransferLoop implements Runnable {
    @Override
    public void run() {
        TransferManager.restore();
        // give the advertising id up to five seconds to become available
        int waited = 0;
        while (waited < 5 && !DeviceInfo.getInstance().isAdvertisingIdSet()) {
            try {
                Thread.sleep(1000L);
                waited++;
            } catch (InterruptedException e) {
                waited++;
            }
        }
        while (true) {
            // While not suspended, a PendingFlushTask is posted at most once every 300 seconds.
            // lastSyncTime starts at 0, so the first pass always posts one.
            if (!TransferManager.suspended && MrgUtils.currentTimeSeconds() - ((long) TransferManager.lastSyncTime) >= 300) {
                TransferManager.lastSyncTime = MrgUtils.currentTimeSeconds();
                ThreadPoolManager.runOnMainThread(new PendingFlushTask(this));
            }
            // While suspended, passes continue for 15 seconds after pause; for example,
            // suspendTime 100 allows passes up to 114. Until the referrer is checked, each active
            // pass sends the handler a message with arg1 1000.
            if (!TransferManager.suspended || (TransferManager.suspended && MrgUtils.currentTimeSeconds() - TransferManager.suspendTime < 15)) {
                if (!TransferManager.referrerChecked) {
                    Message message = new Message();
                    message.arg1 = 1000;
                    TransferManager.handler.sendMessage(message);
                }
                TransferManager.processQueue();
            }
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                // An interrupt, as sent by TransferManager.stop, cuts the sleep short and
                // processes the queue at once.
                TransferManager.processQueue();
            }
        }
    }
}

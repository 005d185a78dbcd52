/*
 * Callback that TransferManager.processQueue hands to dispatch. A failed send is reported to the
 * TransferListener, and the entry goes back into the shared queue. A response is Base64-decoded
 * and AES-decrypted with StringDecoder.table1, then delivered, after which the entry is removed
 * from the queue.
 */
package ru.pelraro.mrgservice;

import android.util.Base64;

final class SendCallbackImpl implements TransferManager.SendCallback {
    @Override
    public void onException(MRGSMap entry, Exception e) {
        TransferManager.listener.onFailure(entry, e.getMessage(), (MRGSMap) entry.get("params"));
        Logger.verbose("exception = " + e.getLocalizedMessage());
        // put the failed entry back into the queue, at the front if it must be sent now
        synchronized (TransferManager.sendQueue) {
            // SEND_NOW is read from the entry's own params, the same flag ParamsFiller used to
            // place the entry when it was first queued.
            MRGSMap sendingParams = (MRGSMap) entry.getFromPath("params", "SENDING_PARAMS");
            boolean sendNow = false;
            if (sendingParams != null) {
                Object value = sendingParams.get("SEND_NOW");
                if (value != null && ((Boolean) value).booleanValue()) {
                    sendNow = true;
                }
            }
            if (sendNow) {
                TransferManager.sendQueue.add(0, entry);
            } else {
                TransferManager.sendQueue.add(entry);
            }
        }
    }

    @Override
    public void onResponse(MRGSMap entry, String response) {
        try {
            byte[] decrypted = MrgUtils.decryptAes(Base64.decode(response, 2), StringDecoder.decode(StringDecoder.table1).getBytes());
            // If decryption yields null, nothing is delivered, and the entry is neither reported
            // nor re-queued. Invalid Base64 is only logged in the catch below.
            if (decrypted != null) {
                TransferManager.deliverResult(new String(decrypted), (MRGSMap) entry.get("params"));
                synchronized (TransferManager.sendQueue) {
                    TransferManager.sendQueue.remove(entry);
                }
            }
        } catch (IllegalArgumentException e) {
            Logger.logErrorMessage("Bad base 64 data", e);
        }
    }
}

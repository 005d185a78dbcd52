package ru.pelraro.mrgservice;

/**
 * Posted to the main thread by the transfer loop, so that fewer than five pending metrics still
 * go out.
 */
final class PendingFlushTask implements Runnable {
    final TransferLoop loop;

    PendingFlushTask(TransferLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        MRGSMap action = TransferManager.collectPendingMetrics();
        // collectPendingMetrics returns an empty map when nothing is pending.
        if (action != null && action.size() > 0) {
            TransferManager.sendToNetwork(action);
        }
    }
}

package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Message;

class ServiceMessageHandler implements Handler.Callback {
    final MRGService owner;

    ServiceMessageHandler(MRGService mrgservice) {
        owner = mrgservice;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.arg1 == MRGService.serverDataWhat) {
            if (msg.obj != null && msg.obj instanceof MRGSMap) {
                final MRGSMap serverMap = (MRGSMap) msg.obj;
                MRGService.delegate.onServerDataReceived(serverMap);
                return true;
            }
        } else if (msg.arg1 == MRGService.promoBannersWhat) {
            if (msg.obj != null && msg.obj instanceof MRGSMap) {
                final MRGSMap serverMap = (MRGSMap) msg.obj;
                MRGService.delegate.onPromoBannersReceived(serverMap);
                return true;
            }
        }

        return false;
    }
}

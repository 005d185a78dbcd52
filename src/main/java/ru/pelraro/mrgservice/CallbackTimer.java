/*
 * A countdown whose ticks do nothing; when it expires, it reports that no callback came and clears
 * the owning service's interval and timer fields.
 */
package ru.pelraro.mrgservice;

import android.os.CountDownTimer;

/**
 * Таймер ожидания обратного вызова: по истечении сообщает об ошибке и сбрасывает состояние.
 */
class CallbackTimer extends CountDownTimer {
    final MRGService owner;

    CallbackTimer(MRGService service, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        owner = service;
    }

    @Override
    public void onFinish() {
        ErrorReporter.getInstance().reportError("No callback after " + owner.airWatchIntervalSeconds + " seconds");

        // The error message reads the interval before it is zeroed here, so the report has to come
        // first.
        owner.airWatchIntervalSeconds = 0;
        owner.airStateTimer = null;
    }

    @Override
    public void onTick(long millisUntilFinished) { }

}

/*
 * An exception handler that reports an uncaught throwable to MRGService and then delegates to the
 * handler captured at construction, if there is one, so existing crash handling still runs.
 */
package ru.pelraro.mrgservice;

final class CrashHandlerWrapper implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler previousHandler;

    CrashHandlerWrapper(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        MRGService.onUncaughtException(thread, throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}

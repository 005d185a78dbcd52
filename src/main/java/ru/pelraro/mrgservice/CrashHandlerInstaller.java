/*
 * Attaches a handler to the given thread that reports its crashes to MRGService and then passes
 * them on to the process-wide default handler captured at install time.
 */
package ru.pelraro.mrgservice;

public class CrashHandlerInstaller {
    public static void installHandler(Thread thread) {
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new CrashHandlerWrapper(previousHandler));
    }
}

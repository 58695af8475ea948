/*
 * Acts as an uncaught exception handler that drops certain crashes raised off the main thread when
 * their top stack frames match listed Google Play services classes. Other crashes go to the
 * default handler captured when this class loaded; if there was none, nothing is forwarded.
 */
package com.fenlerel.msdict.viewer;

public class GmsExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Read from whichever thread initializes this class, so the background-thread check only holds
     * if the class loads on the main thread.
     */
    private final static long mainThreadId = Thread.currentThread().getId();
    private final static String[] ignoredClassNames = {
            "com.google.android.gms.common.internal.zzbs.zza",
            "com.google.android.gms.common.internal.hi.J",
            "com.google.android.gms.internal.zzeb.zzb",
            "com.google.android.gms.common.internal.li.J"
    };

    private static boolean isIgnorableCrash(Thread thread, Throwable ex, long mainThreadId) {
        return ex != null
                && thread.getId() != mainThreadId //only crashes from the background thread
                && ex.getStackTrace() != null && ex.getStackTrace().length > 0 && matchesIgnoredStack(ex.getStackTrace());
    }

    private static boolean matchesIgnoredStack(StackTraceElement[] stacks) {
        // The third name matches only when the two frames above it are both in
        // Parcel.readException, which needs at least three frames.
        return stacks[0].toString().contains(ignoredClassNames[0])
                || stacks[0].toString().contains(ignoredClassNames[1])
                || (stacks.length > 2 && stacks[0].toString().contains("android.os.Parcel.readException")
                        && stacks[1].toString().contains("android.os.Parcel.readException")
                        && stacks[2].toString().contains(ignoredClassNames[2]))
                || stacks[0].toString().contains(ignoredClassNames[3]);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (defaultHandler != null) {
            if (!isIgnorableCrash(thread, ex, mainThreadId)) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

}

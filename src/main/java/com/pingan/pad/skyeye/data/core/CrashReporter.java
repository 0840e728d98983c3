/*
 * Installs a process-wide default uncaught-exception handler the first time getInstance runs. That
 * handler first calls the static CrashListener and then hands the crash to the handler that was
 * the default before it. buildErrorMessage turns a throwable into text: the throwable itself, at
 * most 50 of its frames, and up to five levels of causes. Frames that a cause shares with the
 * trace enclosing it are left out.
 */
package com.pingan.pad.skyeye.data.core;

/**
 * 处理Crash的类
 */
class CrashReporter {
    public interface CrashListener {
        /**
         * 处理Crashed的方法回调
         * @param e
         */
    	void onCrash(Throwable e);
    }

    private static CrashListener listener = null;

    /**
     * The holder class is initialised only on the first getInstance call, so the constructor runs,
     * and the handler is installed, exactly once.
     */
    static class InstanceHolder {
        public static final CrashReporter INSTANCE = new CrashReporter();
    }

    public static CrashReporter getInstance() {
            return InstanceHolder.INSTANCE;
    }

    private CrashReporter() {
        installHandler();
    }

    private static final void installHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtHandler());
    }

    static class DefaultUncaughtHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler previousHandler;

        /**
         * The argument to setDefaultUncaughtExceptionHandler is built before the call runs, so
         * this captures the default handler that was in place before this one.
         */
        public DefaultUncaughtHandler() {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The listener runs on the crashing thread before the previous handler gets the
            // exception.
            if ( listener != null ) {
                listener.onCrash(ex);
            }

            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * 建立错误讯息
     * @param error
     * @return
     */
    public final String buildErrorMessage(Throwable error) {
        if ( error == null )  {
            return "can not catch error message!";
        }

        final StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append(error.toString()).append("\r\n");
        final StackTraceElement[] errors = error.getStackTrace();

        if (errors == null) {
            return "can not catch error message!";
        }
        else {
            // Caps the printed frames at 50, so a trace of 120 frames prints only frames 0 to 49.
            int max = errors.length > 50 ? 50 : errors.length;
            for (int k = 0; k < max; ++k) {
                errorBuilder.append("\t").append(errors[k]).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            Throwable ex = error.getCause();
            if ( ex != null ) {
                appendCause(errorBuilder, errors, ex, 1);
            }
        }

        return errorBuilder.toString();
    }

    private final void appendCause(StringBuilder errorBuilder, StackTraceElement[] mainErrors, Throwable ex, int depth) {
        if ( ( errorBuilder == null )  || ( mainErrors == null ) || ( ex == null )  )  {
            return;
        }

        final StackTraceElement[] errors = ex.getStackTrace();

        if (errors == null) return;
        // mainPos walks the cause's own frames from the end, and causePos walks the enclosing
        // trace. For example, a cause with 10 frames whose last 6 match the enclosing trace leaves
        // mainPos at 3, so frames 0 to 3 are printed.
        int mainPos = errors.length - 1;
        int causePos = mainErrors.length - 1;

        // skip the frames shared with the enclosing trace
        while ( ( mainPos >= 0 ) && ( causePos >= 0 ) && ( errors[mainPos].equals(mainErrors[causePos]) ) ) {
            mainPos--; causePos--;
        }

        // The loop below is inclusive, so up to 51 frames print. If every frame is shared, mainPos
        // is -1 and only the "Caused by" line appears.
        int max = mainPos > 50 ? 50 : mainPos;
        errorBuilder.append("Caused by : ").append(ex).append("\r\n");
        for (int k = 0; k <= max; ++k) {
            errorBuilder.append("\t").append(errors[k]).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // depth starts at 1, so no more than five causes are ever printed.
        if ( depth >= 5 ) return;

        if ( ex.getCause() != null ) {
            appendCause(errorBuilder, errors, ex.getCause(), depth + 1);
        }
    }

    /**
     * Writes the static field, so the listener is shared by all callers, and the last call to
     * setListener wins.
     */
    public void setListener(CrashListener listener) {
        this.listener = listener;
    }

    static CrashListener getListener() {
        return listener;
    }
}

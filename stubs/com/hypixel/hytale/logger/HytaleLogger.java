// Stand-in of the game server's plugin API (the real server supplies this class; this is not the server).
package com.hypixel.hytale.logger;

/** Prints printf-style log lines to standard output; FINE lines only with -Dhytale.log.fine=true. */
public final class HytaleLogger {
    private static final boolean FINE = Boolean.getBoolean("hytale.log.fine");

    private final String name;

    private HytaleLogger(String name) { this.name = name; }

    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    public Api atInfo() { return new Line("INFO", true, null); }

    public Api atWarning() { return new Line("WARN", true, null); }

    public Api atSevere() { return new Line("SEVERE", true, null); }

    public Api atFine() { return new Line("FINE", FINE, null); }

    public interface Api {
        Api withCause(Throwable cause);

        void log(String format, Object... args);
    }

    private final class Line implements Api {
        private final String level;
        private final boolean enabled;
        private final Throwable cause;

        Line(String level, boolean enabled, Throwable cause) {
            this.level = level;
            this.enabled = enabled;
            this.cause = cause;
        }

        @Override
        public Api withCause(Throwable c) { return new Line(level, enabled, c); }

        @Override
        public void log(String format, Object... args) {
            if (!enabled) return;
            String text = args.length == 0 ? format : String.format(format, args);
            System.out.println("[" + level + "] [" + name + "] " + text + (cause != null ? " (cause: " + cause + ")" : ""));
        }
    }
}

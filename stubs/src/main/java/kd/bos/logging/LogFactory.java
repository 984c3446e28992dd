/* Stand-in for the platform's LogFactory: loggers that print one line per call to stderr,
   tagged with the level and the class simple name; "{}" placeholders take the args in order. */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String message) {
            System.err.println(level + " " + name + " - " + message);
        }

        private static String format(String format, Object[] args) {
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(format, from, at).append(arg);
                from = at + 2;
            }
            return text.append(format.substring(from)).toString();
        }

        @Override
        public void info(String message) {
            print("INFO", message);
        }

        @Override
        public void info(String format, Object... args) {
            print("INFO", format(format, args));
        }

        @Override
        public void warn(String message) {
            print("WARN", message);
        }

        @Override
        public void error(String message) {
            print("ERROR", message);
        }

        /**
         * Prints only the throwable's toString, with no stack trace, unlike the platform logger,
         * which records the stack trace.
         */
        @Override
        public void error(String message, Throwable throwable) {
            print("ERROR", message + " " + throwable);
        }

        @Override
        public void error(Throwable throwable) {
            print("ERROR", String.valueOf(throwable));
        }

        @Override
        public void error(String format, Object... args) {
            print("ERROR", format(format, args));
        }
    }
}

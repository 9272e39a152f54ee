// Stand-in for the host's LogFactory: loggers that write to standard error. The lowest level
// written is taken from the system property host.log.level (DEBUG, INFO, WARN, ERROR; INFO when
// not set).
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static int threshold() {
            String level = System.getProperty("host.log.level", "INFO").trim().toUpperCase();
            for (int i = 0; i < LEVELS.length; i++) {
                if (LEVELS[i].equals(level)) {
                    return i;
                }
            }
            return 1;
        }

        private void write(int level, String format, Object[] args, Throwable thrown) {
            if (level < threshold()) {
                return;
            }
            Throwable t = thrown;
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int argIndex = 0;
            int argCount = args == null ? 0 : args.length;
            if (t == null && argCount > 0 && args[argCount - 1] instanceof Throwable) {
                t = (Throwable) args[argCount - 1];
                argCount--;
            }
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && argIndex < argCount) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            PrintStream err = System.err;
            synchronized (err) {
                err.println(time + " " + LEVELS[level] + " " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }

        @Override
        public void debug(String message) {
            write(0, message, null, null);
        }

        @Override
        public void debug(String format, Object... args) {
            write(0, format, args, null);
        }

        @Override
        public void info(String message) {
            write(1, message, null, null);
        }

        @Override
        public void info(String format, Object... args) {
            write(1, format, args, null);
        }

        @Override
        public void warn(String message) {
            write(2, message, null, null);
        }

        @Override
        public void warn(String format, Object... args) {
            write(2, format, args, null);
        }

        @Override
        public void error(String message) {
            write(3, message, null, null);
        }

        @Override
        public void error(String format, Object... args) {
            write(3, format, args, null);
        }

        @Override
        public void error(String message, Throwable t) {
            write(3, message, null, t);
        }

        @Override
        public void error(Throwable t) {
            write(3, String.valueOf(t), null, t);
        }
    }
}

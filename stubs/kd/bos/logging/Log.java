// Stand-in for the host's Log: a logger whose messages take "{}" places filled from the arguments
// in order; a Throwable given last is printed with its stack trace.
package kd.bos.logging;

public interface Log {
    void debug(String message);

    void debug(String format, Object... args);

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message);

    void error(String format, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}

/* Stand-in for the platform's Log: the logging calls the module makes. */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(Throwable throwable);

    void error(String format, Object... args);
}

// Stand-in for the host platform: a logger writing to standard error; {} marks an argument.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    /**
     * Only the throwable's toString is written here, with no stack trace, which the platform's
     * logger prints.
     */
    public void error(String message, Throwable t) {
        write("ERROR", message + " {}", new Object[] {t});
    }

    private void write(String level, String format, Object[] args) {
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
        System.err.println(level + " " + name + " - " + text.append(format.substring(from)));
    }
}

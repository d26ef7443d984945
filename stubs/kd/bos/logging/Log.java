// Stand-in for the host platform's log (not the platform's code): writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void warn(String message) {
        write("WARN", message);
    }

    public void error(String message) {
        write("ERROR", message);
    }

    private void write(String level, String message) {
        System.err.println("[" + level + "] " + name + " - " + message);
    }
}

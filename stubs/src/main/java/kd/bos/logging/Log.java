// Stand-in for the platform's log: errors go to standard error, the rest only with -Dkd.log=true.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        if (Boolean.getBoolean("kd.log")) {
            System.err.println("INFO " + name + " " + message + " " + java.util.Arrays.toString(args));
        }
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + " " + message + " " + e);
    }

    public void error(String message, Object... args) {
        System.err.println("ERROR " + name + " " + message + " " + java.util.Arrays.toString(args));
    }
}

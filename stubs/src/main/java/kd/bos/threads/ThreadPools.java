// Stand-in for the platform's thread pools: runs the task at once, under the caller's request context.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}

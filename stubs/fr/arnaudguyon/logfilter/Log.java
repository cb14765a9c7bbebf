// Stand-in for the maker's logfilter library, which can't be had: only the members the app calls.
package fr.arnaudguyon.logfilter;

/**
 * Prints through android.util.Log the lines at or above the lowest priority set by the last
 * constructed Log.
 */
public class Log {

    public enum Priority {
        INFO,
        ERROR
    }

    private static Priority sLowestPriority = Priority.INFO;

    public Log(Priority lowestPriority) {
        sLowestPriority = lowestPriority;
    }

    public static void i(String tag, String msg) {
        if (isPrinted(Priority.INFO)) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isPrinted(Priority.ERROR)) {
            android.util.Log.e(tag, msg);
        }
    }

    private static boolean isPrinted(Priority priority) {
        return priority.compareTo(sLowestPriority) >= 0;
    }
}

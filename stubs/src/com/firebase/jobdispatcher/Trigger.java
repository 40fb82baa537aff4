// Stand-in for Firebase JobDispatcher's Trigger (com.firebase.jobdispatcher.Trigger): an execution window in seconds.
package com.firebase.jobdispatcher;

public class Trigger {
    final int start;
    final int end;

    private Trigger(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        // Unlike the library, negative or reversed windows are accepted.
        return new Trigger(windowStart, windowEnd);
    }
}

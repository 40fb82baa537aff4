// Stand-in for Firebase JobDispatcher's Trigger (com.firebase.jobdispatcher.Trigger): an execution window in seconds.
package com.firebase.jobdispatcher;

public class y {
    final int start;
    final int end;

    private y(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static y a(int windowStart, int windowEnd) {
        return new y(windowStart, windowEnd);
    }
}

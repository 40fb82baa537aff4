// Stand-in for Firebase JobDispatcher's Constraint (com.firebase.jobdispatcher.Constraint).
package com.firebase.jobdispatcher;

public class Constraint {
    public static final int ON_ANY_NETWORK = 2;
}

/*
 * Stand-in for a type of the job dispatcher library that com/firebase/jobdispatcher/m.java is
 * written against (its shrunk names are served by no registry): only what m uses.
 */
package com.firebase.jobdispatcher;

/** How a failed job is retried; a is the default. */
public final class v {
    public static final v a = new v();
}

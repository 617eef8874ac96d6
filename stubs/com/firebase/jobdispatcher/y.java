/*
 * Stand-in for a type of the job dispatcher library that com/firebase/jobdispatcher/m.java is
 * written against (its shrunk names are served by no registry): only what m uses.
 */
package com.firebase.jobdispatcher;

/** Checks a job before it is built; b throws when the job names no service or no tag. */
public class y {
    public void b(q job) {
        if (job.i() == null || job.e() == null) {
            throw new IllegalArgumentException("A job needs a service and a tag");
        }
    }
}

/*
 * Stand-in for a type of the job dispatcher library that com/firebase/jobdispatcher/m.java is
 * written against (its shrunk names are served by no registry): only what m uses.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** The values of a job: constraints, extras, retry strategy, replace flag, tag, trigger, lifetime, recurrence, service. */
public interface q {
    int[] a();

    Bundle b();

    v c();

    boolean d();

    String e();

    s f();

    int g();

    boolean h();

    String i();
}

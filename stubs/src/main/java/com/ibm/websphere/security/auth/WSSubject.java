package com.ibm.websphere.security.auth;

import javax.security.auth.Subject;

/**
 * Stand-in for WebSphere's WSSubject: holds the run-as subject of each
 * thread. Outside a server no separate caller identity exists, so the
 * caller subject is the run-as subject.
 */
public final class WSSubject {

    private static final ThreadLocal<Subject> runAsSubject = new ThreadLocal<Subject>();

    private WSSubject() { }

    public static Subject getRunAsSubject() {
        return runAsSubject.get();
    }

    public static void setRunAsSubject(Subject subject) {
        runAsSubject.set(subject);
    }

    public static Subject getCallerSubject() {
        return runAsSubject.get();
    }
}

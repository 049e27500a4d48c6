package com.ibm.websphere.security.s4u2proxy;

import javax.security.auth.Subject;

import stubs.Tokens;
import stubs.WSLoginModule;

/**
 * Stand-in for WebSphere's SpnegoHelper: builds the Authorization header value
 * that delegates the subject's user to a service principal (S4U2proxy).
 */
public final class SpnegoHelper {

    private SpnegoHelper() { }

    public static String buildS4U2proxyAuthorization(String spn, Subject subject, int lifetime, boolean delegate) {
        return Tokens.negotiate(WSLoginModule.getUserId(subject), spn);
    }
}

package com.ibm.websphere.security;

import javax.servlet.http.Cookie;

import com.ibm.websphere.security.auth.WSSubject;

import stubs.Tokens;
import stubs.WSLoginModule;

/**
 * Stand-in for WebSphere's WSSecurityHelper: builds the LTPA cookie from the
 * single sign-on token of the run-as subject.
 */
public final class WSSecurityHelper {

    private WSSecurityHelper() { }

    /**
     * Gets the LtpaToken2 cookie of the run-as subject.
     *
     * @return the cookie, or null if no user is logged in.
     */
    public static Cookie getLTPACookieFromSSOToken() {
        String userId = WSLoginModule.getUserId(WSSubject.getRunAsSubject());
        return (userId == null) ? null : new Cookie(Tokens.LTPA_COOKIE_NAME, Tokens.ltpa(userId));
    }
}

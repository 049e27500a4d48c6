package com.nordaren.sje.security.authent;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;

import stubs.Tokens;

/**
 * Stand-in for the TokenFactory of the client sign-in library: issues the
 * Base64 LTPA token of the operating system user (single sign-on), or of a
 * user whose password it checks through the WSLogin login.
 */
public final class TokenFactory {

    private TokenFactory() { }

    public static String getLTPATokenBase64() {
        return Tokens.ltpa(System.getProperty("user.name"));
    }

    public static String getLTPATokenBase64(String userId, String password) throws LoginException {
        new LoginContext("WSLogin", new WSCallbackHandlerImpl(userId, password)).login();
        return Tokens.ltpa(userId);
    }
}

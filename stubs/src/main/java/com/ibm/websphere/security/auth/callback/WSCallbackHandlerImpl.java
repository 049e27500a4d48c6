/*
 * Fills each JAAS callback from the user ID and password, or the token, given to the constructor.
 * A callback of any other kind stops the loop with UnsupportedCallbackException.
 */
package com.ibm.websphere.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import stubs.LtpaTokenCallback;

/**
 * Stand-in for WebSphere's WSCallbackHandlerImpl: hands a user ID and
 * password, or an LTPA token, to the WSLogin login module.
 */
public class WSCallbackHandlerImpl implements CallbackHandler {

    private String userId;
    private String password;
    private byte[] token;

    public WSCallbackHandlerImpl(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    public WSCallbackHandlerImpl(byte[] token) {
        this.token = token;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback)callback).setName(userId);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback)callback).setPassword((password == null) ? null : password.toCharArray());
            } else if (callback instanceof LtpaTokenCallback) {
                ((LtpaTokenCallback)callback).setToken(token);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}

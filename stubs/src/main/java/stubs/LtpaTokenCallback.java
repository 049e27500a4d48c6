package stubs;

import javax.security.auth.callback.Callback;

/**
 * Callback of the WSLogin stand-in that asks the callback handler for an
 * LTPA token.
 */
public final class LtpaTokenCallback implements Callback {

    private byte[] token;

    public byte[] getToken() {
        return token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }
}

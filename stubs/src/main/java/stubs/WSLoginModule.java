/*
 * Authenticates by an LTPA token when the callback handler supplies one, otherwise by user ID and
 * password checked against UserRegistry; commit then adds a UserPrincipal and a WSCredential with
 * the registry's security name and group IDs to the subject, and getUserId reads the first such
 * principal back.
 */
package stubs;

import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.ibm.websphere.security.cred.WSCredential;
import com.sun.security.auth.UserPrincipal;

/**
 * Stand-in for the login module behind WebSphere's JAAS login configuration
 * "WSLogin" (see jaas.conf): checks a user ID and password, or an LTPA token,
 * against the UserRegistry and puts the user's principal and WSCredential
 * into the subject.
 */
public class WSLoginModule implements LoginModule {

    private static final Logger logger = Logger.getLogger(WSLoginModule.class.getName());

    private Subject subject;
    private CallbackHandler callbackHandler;
    private String userId;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
                           Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback nameCallback = new NameCallback("user ID");
        PasswordCallback passwordCallback = new PasswordCallback("password", false);
        LtpaTokenCallback tokenCallback = new LtpaTokenCallback();
        try {
            callbackHandler.handle(new Callback[] { nameCallback, passwordCallback, tokenCallback });
        } catch (Exception e) {
            throw new LoginException("Callback handler failed: " + e);
        }
        if (tokenCallback.getToken() != null) {
            String tokenUser = Tokens.userOf(tokenCallback.getToken());
            if (!UserRegistry.isRegistered(tokenUser)) {
                throw new FailedLoginException("LTPA token not valid.");
            }
            userId = tokenUser;
        } else {
            char[] password = passwordCallback.getPassword();
            String user = nameCallback.getName();
            if ((password == null) || !UserRegistry.checkPassword(user, new String(password))) {
                throw new FailedLoginException("Invalid user ID or password.");
            }
            userId = user;
        }
        logger.fine("Authenticated user " + userId);
        return true;
    }

    @Override
    public boolean commit() {
        subject.getPrincipals().add(new UserPrincipal(userId));
        subject.getPublicCredentials().add(new WSCredential(UserRegistry.getSecurityName(userId),
                                                            UserRegistry.getGroupIds(userId)));
        return true;
    }

    @Override
    public boolean abort() {
        userId = null;
        return true;
    }

    @Override
    public boolean logout() {
        subject.getPrincipals().clear();
        subject.getPublicCredentials().clear();
        return true;
    }

    /**
     * Gets the user ID that a login put into a subject.
     *
     * @param subject the subject, may be null.
     * @return the user ID, or null if the subject holds none.
     */
    public static String getUserId(Subject subject) {
        if (subject == null) {
            return null;
        }
        for (UserPrincipal principal : subject.getPrincipals(UserPrincipal.class)) {
            return principal.getName();
        }
        return null;
    }
}

package com.nordaren.ws.security;

import java.util.List;

/**
 * Abstract base class for the retrieval of LTPA cookies. See
 * CookieRetrievalCallback for details on how the retrieval
 * of cookies is modeled within the NordaRenWebservicesHelper.
 *
 */
public abstract class LtpaCookieRetrievalCallback extends CookieRetrievalCallback {

    public LtpaCookieRetrievalCallback() {
        // Calling super bypasses the overrides below, which always throw.
        super.setCookieDomains(NORDAREN_DOMAINS);
        super.setExclusionPaths(LTPA_EXCLUSION_PATHS);
    }

    @Override
    public final void setCookieDomains(List<String> cookieDomains) {
        // Final and throwing, so subclasses and callers cannot change the LTPA domains or paths.
        // Exclusion paths can still be set.
        throw new SecurityException("Overriding the cookie domains for the LTPA cookie is not allowed.");
    }

    @Override
    public final void setCookiePaths(List<String> cookiePaths) {
        throw new SecurityException("Overriding the cookie paths for the LTPA cookie is not allowed.");
    }



}

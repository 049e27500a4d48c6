/*
 * Looks up the STS endpoint URL in an LDAP directory and caches it in a static field. getSTSURL
 * searches through readLDAP, which uses a single lazily built directory context. That context's
 * provider URL joins the bootstrap server with a search base formatted from the environment and
 * security zone. Both settings fall back to PRODUCTION and INTRANET when first read while unset,
 * and the setters refuse to change a value once one is set. So setEnvironment or setSecurityZone
 * must be called before the first lookup if a non-default value is wanted.
 */
package com.nordaren.ws.security;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Retrieves local properties from CD.
 *
 */
class CDHelper {

    private static final String className = CDHelper.class.getName();
    private static final Logger classLogger = Logger.getLogger(className);

    private static final String BOOTSTRAP_REPO_URL = "ldap://directory-bootstrap.example:3890/";
    /**
     * Filled by String.format with the environment value first and the zone value second; for
     * example PRODUCTION and INTRANET give env=PRODUCTION,zone=INTRANET followed by the fixed
     * suffix.
     */
    private static final String SEARCH_CONTEXT_TEMPLATE = "env=%s,zone=%s,l=starnet,dc=corp,dc=example";

    private static final String LDAP_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    private static final String LDAP_USERID_READONLY_PROD = "cn=readonly-user,ou=AdminGroups,l=CDMaint,dc=corp,dc=example";
    private static final String LDAP_PASSWORD_READONLY_PROD = "CHANGE_ME";

    private static final String LDAP_ATTRIBUTE_NAME_PNAME = "pname";
    private static final String LDAP_ATTRIBUTE_NAME_PVALUE = "pvalue";

    /**
     * Built once by getInitialDirContext and reused for every later search; nothing here closes or
     * resets it, so its search base holds for the life of the class.
     */
    private static InitialDirContext initialDirContext = null;

    /**
     * Null until set or first read; once non-null, the setters below only accept the same value
     * again.
     */
    private static Environment environment = null;
    private static SecurityZone securityZone = null;

    /**
     * Cached result; it stays null after a search that finds no matching entry, so the next call
     * searches again.
     */
    private static String endpointURL = null;

    /**
     * Returns the cached URL, or runs one search and takes the pvalue of the first result whose
     * pname equals the key exactly; a failing search is logged and rethrown with the cache left
     * null.
     */
    static String getSTSURL() throws Exception {
        if (endpointURL == null) {
            NamingEnumeration<SearchResult> namingEnumeration = null;
            try {
                namingEnumeration = readLDAP(WASSecurity.LDAP_KEY_STS_URL);
                while (namingEnumeration.hasMoreElements()) {
                    SearchResult searchResult = namingEnumeration.nextElement();
                    Attributes attributes = searchResult.getAttributes();
                    if (attributes != null) {
                        // Check property name.
                        String ldapName = getAttributeValue(attributes, LDAP_ATTRIBUTE_NAME_PNAME);
                        // The filter already restricts pname, but each result is checked again so
                        // only an exact name match is taken.
                        if (WASSecurity.LDAP_KEY_STS_URL.equals(ldapName)) {
                            endpointURL = getAttributeValue(attributes, LDAP_ATTRIBUTE_NAME_PVALUE);
                            break;
                        }
                    }
                }
            } catch (Exception exception) {
                classLogger.logp(Level.WARNING, className, "getSTSURL()",
                                 "Exception trying to retrieve STS URL from CD directly: " + exception.getMessage());
                throw exception;
            } finally {
                // Runs on break, normal end and exception alike, so the enumeration is closed on
                // every path.
                if (namingEnumeration != null) {
                    namingEnumeration.close();
                }
            }
            // Logged only on the path that searched, so a cached return logs nothing; it logs null
            // when no entry matched.
            classLogger.logp(Level.INFO, className, "getSTSURL()",
                             "Retrieved STS URL from CD directly: " + endpointURL);
        }
        return endpointURL;
    }

    private static NamingEnumeration<SearchResult> readLDAP(String pname) throws Exception {
        // Subtree scope, no count limit (0), a 60000 ms time limit, only pname and pvalue
        // returned, objects returned, links not dereferenced.
        SearchControls searchControl =
            new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 60000, new String[] { LDAP_ATTRIBUTE_NAME_PNAME,
                                                                                      LDAP_ATTRIBUTE_NAME_PVALUE },
                               true, false);
        // An empty name searches relative to the context's provider URL, which is the env/zone
        // search base.
        String contextFilter = "";
        // A null pname matches any entry that has a pname attribute; otherwise a key such as X
        // gives the filter (pname=X).
        String attributeFilter = (pname == null) ? "(" + LDAP_ATTRIBUTE_NAME_PNAME + "=*)" :
                                 "(" + LDAP_ATTRIBUTE_NAME_PNAME + "=" + pname + ")";
        try {
            return getInitialDirContext().search(contextFilter, attributeFilter, searchControl);
        } catch (Exception exception) {
            String errorMsg = "CDHelper.readLDAP(), ERROR': " + exception.getMessage();
            throw new Exception(errorMsg, exception);
        }
    }

    /**
     * Synchronized so that concurrent first callers build only one context; reading the
     * environment and zone here fixes their defaults if they are still unset.
     */
    private static synchronized InitialDirContext getInitialDirContext() throws Exception {
        if (initialDirContext == null) {
            String environment = getEnvironment().value();
            String securityZone = getSecurityZone().value();
            String searchContext = String.format(SEARCH_CONTEXT_TEMPLATE, environment, securityZone);
            String dirContextURL = BOOTSTRAP_REPO_URL + searchContext;
            // Set up the context.
            Hashtable<String, String> props = new Hashtable<String, String>();
            props.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_INITIAL_CONTEXT_FACTORY);
            props.put(Context.PROVIDER_URL, dirContextURL);
            props.put(Context.SECURITY_AUTHENTICATION, "simple");
            props.put(Context.SECURITY_PRINCIPAL, LDAP_USERID_READONLY_PROD);
            props.put(Context.SECURITY_CREDENTIALS, LDAP_PASSWORD_READONLY_PROD);
            try {
                initialDirContext = new InitialDirContext(props);
            } catch (Exception exception) {
                String errorMsg =
                    "CDHelper.getInitialDirContext(), ERROR creating InitialDirContext '" + dirContextURL + "': " +
                    exception;
                throw new Exception(errorMsg, exception);
            }
        }
        return initialDirContext;
    }

    /**
     * Returns the attribute's first value as a String, or null when the attribute is absent or
     * reading it throws NamingException; a non-String value raises ClassCastException instead.
     */
    private static String getAttributeValue(Attributes attributes, String attributeName) {
        try {
            Attribute attribute = attributes.get(attributeName);
            if (attribute == null) {
                return null;
            } else {
                return (String) attribute.get();
            }
        } catch (NamingException namingException) {
            return null;
        }
    }

    private static Environment getEnvironment() {
        if (environment == null) {
            environment = Environment.PRODUCTION;
        }
        return environment;
    }

    /**
     * Setting the same value again, or any value while still unset, succeeds; a different value
     * after one is set throws, including after getEnvironment has fixed the default.
     */
    protected static void setEnvironment(Environment environment) throws Exception {
        if ((CDHelper.environment != null) && (CDHelper.environment != environment)) {
            throw new Exception("Cannot change environment from " + CDHelper.environment + " to " + environment);
        }
        CDHelper.environment = environment;
    }

    private static SecurityZone getSecurityZone() {
        if (securityZone == null) {
            securityZone = SecurityZone.INTRANET;
        }
        return securityZone;
    }

    /**
     * Same rule as setEnvironment: once a zone is set or defaulted by getSecurityZone, only that
     * same zone is accepted.
     */
    protected static void setSecurityZone(SecurityZone securityZone) throws Exception {
        if ((CDHelper.securityZone != null) && (CDHelper.securityZone != securityZone)) {
            throw new Exception("Cannot change security zone from " + CDHelper.securityZone + " to " + securityZone);
        }
        CDHelper.securityZone = securityZone;
    }

}

package com.nordaren.ws.security;

import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.auth.callback.WSCallbackHandlerImpl;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.websphere.security.s4u2proxy.SpnegoHelper;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.Cookie;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpRequestBase;
import org.ietf.jgss.GSSCredential;

/**
 * Static utility class for performing authentication and for examining the
 * authenticated subject.
 * <p>
 * Note: This class can handle both unauthenticated callers and users
 * authenticated via basic auth or LTPA auth.
 * 
 */
public final class WASSecurity {
  
  /** Logger for this class. */
  private static final Logger logger = Logger.getLogger(WASSecurity.class.getName());

  static {
    // A failed JAXB initialization is only logged, so the class still loads and its other methods
    // remain usable.
    try {
      // Initialize JAXB by triggering class Environment:
      JAXBContext.newInstance(Environment.class);
    } catch (JAXBException e) {
      logger.warning("Unable to initialize JAXB: " + e.getMessage());
    }
  }
  
  /**
   * Fully qualified class name of the Liberty security helper.
   */
  private static final String LIBERTY_SECURITY_HELPER = "com.ibm.websphere.security.web.WebSecurityHelper";

  /**
   * Fully qualified class name of WAS security helper.
   */
  private static final String WAS_SECURITY_HELPER = "com.ibm.websphere.security.WSSecurityHelper";

  private static final String HEADER_COOKIE = "Cookie";
  
  private static final String HEADER_AUTHORIZATION = "Authorization";
  
  /**
   * Java system property giving the current environment (WAS 8).
   */
  private static final String WAS8_KEY_ENVIRONMENT = "com.nordaren.environment.name";

  private static final String WLP_KEY_ENVIRONMENT = "com.nordaren.env.security.domain";
  
  /**
   * Java system property to hold the URL of the LDAP-secured STS service.
   */
  static final String LDAP_KEY_STS_URL = "com.nordaren.env.security.sts.endpoint";

  /** Service principal name prefix for HTTP. */
  private static final String SPN_HTTP_PREFIX = "HTTP/";

  /** SPN suffix for kerberos ticket and SPNEGO token requests. */
  private static final String SPN_SUFFIX = "@CORP.EXAMPLE";
  
  /**
   * Tri-state cache: null means not probed yet. There is no lock, so concurrent first calls may
   * probe twice; each probe writes the same result.
   */
  private static Boolean isSpnegoHelperAvailable = null;

  /**
   * The cached STS stem is written only inside the synchronized getSTSURLStemFromCD. Once set, it
   * always ends with "/" and is never reset.
   */
  private static String stsURL = null;
  
  /**
   * Private to forbid instantiation.
   */
  private WASSecurity() {
    // nothing to do
  }
  
  /**
   * Performs a username/password login using WebSphere's Login Framework.
   * <p>
   * Invalid userID (disabled or locked-out account, etc.) or password 
   * throws javax.security.auth.login.LoginException which is wrapped inside
   * a SecurityException
   * </p>
   * @param userid
   *          The caller's user ID.
   * @param password
   *          The caller's password.
   * @return The JAAS subject of the established authenticated session.
   */
  public static Subject basicLogin(final String userid, final String password) {
    try {
      final CallbackHandler ch = new WSCallbackHandlerImpl(userid, password);
      final Subject subject = login(ch);
      logger.info("Username/password login succeeded.");
      return subject;
    }
    catch (final Exception e) {
      final String emsg = "Username/password login failed: " + e.getMessage();
      logger.severe(emsg);
      // Every failure, including LoginException, becomes an unchecked SecurityException with the
      // original as cause.
      throw new SecurityException(emsg, e);
    }
  }
  
  /**
   * Authenticates with the framework using an LTPA token (which usually comes
   * as a cookie along a HTTPRequest). The LTPA token shall be Base-64 encoded.
   * 
   * @param ltpa64
   *          Base-64 encoded LTPA token from a third-party token source.
   * @return The JAAS subject of the established authenticated session.
   */
  public static Subject ltpaLogin(final String ltpa64) {
    try {
      // ISO8859_1 maps each character to exactly one byte, keeping the Base64 text intact for
      // decoding. A null token throws NullPointerException, which is wrapped below like any login
      // failure.
      final byte[] ltpaToken = Base64.decodeBase64(ltpa64.getBytes("ISO8859_1"));
      final CallbackHandler ch = new WSCallbackHandlerImpl(ltpaToken);
      final Subject subject = login(ch);
      logger.info("LTPA login succeeded.");
      return subject;
    }
    catch (final Exception e) {
      final String emsg = "LTPA login failed: " + e.getMessage();
      logger.severe(emsg);
      throw new SecurityException(emsg, e);
    }
  }

  /**
   * Gets the security token (the value of the LTPA cookie) of the current
   * request.
   * 
   * @return The security token, or <code>null</code> if none is available.
   */
  public static String getSecurityToken() {
    // Unlike the preauthenticate methods, this turns any failure, including the SecurityException
    // from getLTPACookie, into a null return.
    try {
      final Cookie ltpaCookie = getLTPACookie();
      if(ltpaCookie == null) {
        return null;
      }
      else {
        return ltpaCookie.getValue();
      }
    }
    catch (final Exception e) {
      logger.log(Level.SEVERE, "Failed to get security token, returning 'null'.", e);
      return null;
    }
  }

  /**
   * Gets the groups that this subject belongs to.
   * 
   * @return The groups that this subject belongs to.
   */
  public static Collection<String> getUserGroups() {
    Collection<String> ret = null;
    try {
      final WSCredential wsc = getWSCredential();
      if (wsc != null) {
        ret = wsc.getGroupIds();
      }
    }
    catch (final Exception e) {
      logger.log(Level.SEVERE, "Failed to get user groups, returning 'null'.", e);
    }
    return ret;
  }

  /**
   * Gets the domain-less groups that this subject belongs to.
   * 
   * @return The domain-less groups that this subject belongs to.
   */
  public static Collection<String> getDomainlessUserGroups() {
    final Collection<String> usersGroups = getUserGroups();
    Collection<String> ret = null;

    // A null or empty group list yields null, not an empty list. Callers must handle null in both
    // cases.
    if ((usersGroups != null) && (usersGroups.size() > 0)) {
      ret = new ArrayList<String>();
      final Iterator<String> usersGroupsIter = usersGroups.iterator();
      while (usersGroupsIter.hasNext()) {
        final String usersGroup = usersGroupsIter.next();
        // Stripping can merge names: "a/X" and "b/X" both add "X". Duplicates are kept.
        final String domainlessRole = stripDomain(usersGroup);
        ret.add(domainlessRole);
      }
    }

    return ret;
  }

  /**
   * Gets the groups that this subject belongs to.
   * 
   * @return The groups that this subject belongs to.
   * 
   * @deprecated Use <code>getUserGroups</code> instead. The name "roles" is a
   *             misnomer: we're not talking about application-specific roles
   *             but about the groups a user belongs to.
   */
  @Deprecated
  public static Collection<String> getRoles() {
    return getUserGroups();
  }

  /**
   * Gets the security name of the user associated with this JAAS subject.
   * 
   * @return The security name of the user associated with this JAAS subject.
   */
  public static String getSecurityName() {
    String ret = null;
    try {
      final WSCredential wsc = getWSCredential();
      if (wsc != null) {
        ret = wsc.getSecurityName();
      }
    }
    catch (final Exception e) {
      logger.log(Level.SEVERE, "Failed to get security name, returning 'null'.", e);
    }
    return ret;
  }

  /**
   * Gets the security name of the current user stripped from any preceding
   * domain information. For example, "xyz/J123456" or "CN=J123456,o=xyz"
   * becomes "J123456".
   * 
   * @return The security name of the user.
   */
  public static String getDomainlessSecurityName() {
    String ret = getSecurityName();

    if (ret != null) {
      ret = stripDomain(ret);
    }

    return ret;
  }

  /**
   * Attaches LTPA cookie of logged on user to the specified
   * <code>URLConnection</code> which will then make outbound HTTPRequest 
   * calls with the same security session. This ensures same-sign-on 
   * between the caller and the callee.
   * @param uc
   *          The <code>URLConnection</code> to attach an LTPA token to.
   */
  public static void preauthenticateWithLTPACookie(final URLConnection uc) {
    final Cookie ltpaCookie = getLTPACookie();
    if(ltpaCookie != null) {
      // setRequestProperty replaces any existing Cookie header and must run before the connection
      // is opened, or URLConnection throws IllegalStateException.
      uc.setRequestProperty(HEADER_COOKIE, ltpaCookie.getName() + "=" + ltpaCookie.getValue());
      logger.fine("preauthenticate URLConnection: LTPA cookie '" + ltpaCookie.getName() + "' attached.");
    }
    else {
      final String emsg = "Failed to retrieve LTPA cookie, could not add to URLConnection.";
      logger.severe(emsg);
      // A missing cookie is treated as an error here, while getSecurityToken returns null for the
      // same case.
      throw new SecurityException(emsg);
    }
  }

  /**
   * Convenience method.
   * Attaches Kerberos credentials to the <code>BindingProvider</code> using
   * the standard HTTP Authorization header property.
   * In a corporate environment with SPNEGO/Negotiate delegation enabled for the
   * target web service endpoint, the client will send a permission to the
   * target web service to impersonate the calling user identity when passing
   * the SPNEGO token to the ultimate web service service.
   * @param webserviceStub
   *          The stub of the web service to preauthenticate for.
   * @throws SecurityException
   */
  public static void preauthenticate(final BindingProvider webserviceStub) {
    preauthenticateWithKerberos(webserviceStub);
  }

  /**
   * Attaches Kerberos credentials to the <code>BindingProvider</code> using
   * the standard HTTP Authorization header property.
   * In a corporate environment with SPNEGO/Negotiate delegation enabled for the
   * target web service endpoint, the client will send a permission to the
   * target web service to impersonate the calling user identity when passing
   * the SPNEGO token to the ultimate web service service.
   * @param webserviceStub
   *          The stub of the web service to preauthenticate for.
   * @throws SecurityException  If the <code>BindingProvider</code>'s endpoint
   *         address is null, or if there's a problem with any of the parts 
   *         involved in deriving the SPN or in retrieving the SPNEGO token.
   */
  @SuppressWarnings("unchecked")
  public static void preauthenticateWithKerberos(final BindingProvider webserviceStub) {
    // Get web(bind) port, service port, ...:
    final String epAddress = (String)webserviceStub.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
    // Without an endpoint address no SPN can be derived, so this fails before any token is
    // requested.
    if (epAddress == null) {
      final String emsg = "The BindingProvider's endpoint address is null -> cannot get SPNEGO token for target address null.";
      logger.severe(emsg);
      throw new SecurityException(emsg);
    }
    // Retrieve the SPN of the target server from the BindingProvider's URL:
    String spn = null;
    try {
      final URL url = new URL(epAddress);
      spn = getSPNFromURL(url);
    } catch (MalformedURLException e) {
      final String emsg = "Malformed URL in BindingProvider -> cannot get SPNEGO token from BindingProvider URL: " + e.getMessage();
      logger.severe(emsg);
      throw new SecurityException(emsg, e);
    }
    // Get the SPNEGO token for the target server (SPN as input):
    final String spnegoToken = getSpnegoToken(spn);
    // Add the token to all outbound calls, keeping any other request headers:
    final Map<String, List<String>> previousHeaders = (Map<String, List<String>>)webserviceStub.getRequestContext().get(MessageContext.HTTP_REQUEST_HEADERS);
    // A copy is made so a header map stored earlier, possibly unmodifiable or shared, is never
    // mutated. Other headers survive; any previous Authorization is replaced.
    final Map<String, List<String>> requestHeaders = (previousHeaders != null) ? new HashMap<>(previousHeaders) : new HashMap<>();
    // singletonList makes the header value immutable and replaces any earlier Authorization value.
    requestHeaders.put(HEADER_AUTHORIZATION, Collections.singletonList(spnegoToken));
    webserviceStub.getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, requestHeaders);
    logger.fine(String.format("preauthenticated BindingProvider: SPNEGO token attached for SPN %s.", spn));
  }

  /**
   * Convenience method.
   * Attaches Kerberos credentials to the <code>URLConnection</code> using
   * the standard HTTP Authorization header property.
   * In a corporate environment with SPNEGO/Negotiate delegation enabled for the
   * target web service endpoint, the client will send a permission to the
   * target web service to impersonate the calling user identity when passing
   * the SPNEGO token to the ultimate web service service.
   * @param urlConnection
   *          The URLConnection to preauthenticate for.
   * @throws SecurityException  If there's a problem with any of the parts 
   *         involved in deriving the SPN or in retrieving the SPNEGO token.
   */
  public static void preauthenticate(final URLConnection urlConnection) {
    preauthenticateWithKerberos(urlConnection);
  }

  /**
   * Attaches Kerberos credentials to the <code>URLConnection</code> using the
   * standard HTTP Authorization header property. In a corporate environment
   * with SPNEGO/Negotiate delegation enabled for the target web service
   * endpoint, the client will send a permission to the target web service to
   * impersonate the calling user identity when passing the SPNEGO token to the
   * ultimate web service service.
   * 
   * @param urlConnection
   *          The URLConnection to preauthenticate for.
   * @throws SecurityException
   *           If there's a problem with any of the parts involved in deriving
   *           the SPN or in retrieving the SPNEGO token.
   */
  public static void preauthenticateWithKerberos(final URLConnection urlConnection) {
    // Retrieve the SPN of the target server from the URLConnection's URL:
    final URL url = urlConnection.getURL();
    final String spn = getSPNFromURL(url);
    // Get the SPNEGO token for the target server (SPN as input):
    final String spnegoToken = getSpnegoToken(spn);
    // Add the token to all outbound calls:
    urlConnection.setRequestProperty(HEADER_AUTHORIZATION, spnegoToken);
    logger.fine(String.format("preauthenticated URLConnection: SPNEGO token attached for SPN %s.", spn));
  }

  /**
   * Convenience method.
   * Attaches Kerberos credentials to the <code>HTTPRequest</code> using
   * the standard HTTP Authorization header property.
   * In a corporate environment with SPNEGO/Negotiate delegation enabled for the
   * target web service endpoint, the client will send a permission to the
   * target web service to impersonate the calling user identity when passing
   * the SPNEGO token to the ultimate web service service.
   * @param httpRequest
   *          The HTTPRequest to preauthenticate for.
   * @throws SecurityException  If the <code>HTTPRequest</code>'s URI is
   *         malformed, or if there's a problem with any of the parts 
   *         involved in deriving the SPN or in retrieving the SPNEGO token.
   */
  public static void preauthenticate(final HttpRequestBase httpRequest) {
    preauthenticateWithKerberos(httpRequest);
  }

  /**
   * Attaches Kerberos credentials to the <code>HTTPRequest</code> using the
   * standard HTTP Authorization header property. In a corporate environment
   * with SPNEGO/Negotiate delegation enabled for the target web service
   * endpoint, the client will send a permission to the target web service to
   * impersonate the calling user identity when passing the SPNEGO token to the
   * ultimate web service service.
   * 
   * @param httpRequest
   *          The HTTPRequest to preauthenticate for.
   * @throws SecurityException
   *           If the <code>HTTPRequest</code>'s URI is malformed, or if
   *           there's a problem with any of the parts involved in deriving the
   *           SPN or in retrieving the SPNEGO token.
   */
  public static void preauthenticateWithKerberos(final HttpRequestBase httpRequest) {
    // Retrieve the SPN of the target server from the HttpRequest's URI:
    String spn = null;
    try {
      final URL url = httpRequest.getURI().toURL();
      spn = getSPNFromURL(url);
    } catch (MalformedURLException e) {
      final String emsg = "Malformed URL in HttpRequest -> cannot get SPNEGO token from HttpRequest URL: " + e.getMessage();
      logger.severe(emsg);
      throw new SecurityException(emsg, e);
    }
    // Get the SPNEGO token for the target server (SPN as input):
    final String spnegoToken = getSpnegoToken(spn);
    // Add the token to all outbound calls:
    httpRequest.setHeader(HEADER_AUTHORIZATION, spnegoToken);
    logger.fine(String.format("preauthenticated HttpRequest: SPNEGO token attached for SPN %s.", spn));
  }

  /**
   * Utility method to retrieve a SPN from a specified <code>URL</code>
   * 
   * @param url
   *          The input url from which to retrieve the SPN
   * @return The SPN retrieved from the input url
   */
  private static String getSPNFromURL(final URL url) {
    final String host = url.getHost();
    final int port = url.getPort();
    final String spn;

    if (port == -1) {
      spn = SPN_HTTP_PREFIX + host;
    }
    else {
      spn = SPN_HTTP_PREFIX + host + ":" + Integer.toString(port);
    }
    
    return spn;
  }
  
  /**
   * Utility method to obtain the SPNEGO token from the caller's subject or, 
   * as a fallback, from the STS.
   * @param spn The SPN for which the SPNEGO token is to be returned.
   * @return The SPNEGO token for the specified SPN.
   * @throws SecurityException  If there was a problem retrieving the token
   * from the caller's subject or from the STS.
   */
  public static String getSpnegoToken(final String spn) {
    String spnegoToken = null;

    // The caller's own Kerberos credential is tried first. The STS path runs only if the helper
    // class is missing, the subject holds no GSSCredential, or any step throws.
    if (isSpnegoHelperAvailable()) {
      logger.fine("SpnegoHelper available, retrieving SPNEGO token from caller's Subject.");
      try {
        // Get the caller subject of the web service client:
        final Subject callerSubject = WSSubject.getCallerSubject();
        // Get the GSSCrededential(s) from the caller's subject:
        final Set<GSSCredential> gssCredentials = callerSubject.getPrivateCredentials(GSSCredential.class);

        // Only the first GSSCredential is used. The set's iteration order is not defined, so with
        // several credentials the one chosen is arbitrary.
        if (!gssCredentials.isEmpty()) {
          // Retrieve the first credential:
          final GSSCredential clientGSSCred = gssCredentials.iterator().next();
          logger.fine("First GSSCredential extracted from callerSubject: " + clientGSSCred);
          // Retrieve the SPNEGO token for the target principal via S4U2proxy:
          spnegoToken = SpnegoHelper.buildS4U2proxyAuthorization(spn, callerSubject, 0, false);
          logger.fine(String.format("Returning SPNEGO token '%s' for SPN '%s' from caller's Subject.", truncateToLoggableToken(spnegoToken), spn));
          // Returning here skips the STS lookup entirely.
          return spnegoToken;
        }
        else {
          logger.warning("No GSSCredentials in callerSubject. Falling back to STS.");
        }
      } catch (Exception e) {
        // Any failure here, including a null caller subject, falls through to the STS instead of
        // being thrown.
        logger.warning(String.format("Error retrieving SPNEGO token from caller's Subject: '%s'. Falling back to STS.", e.getMessage()));
      }
    }
    else {
      logger.warning("SpnegoHelper not available. Falling back to STS.");
    }
    // Fallback for WAS versions without SpnegoHelper class, or if anything
    // went wrong getting the token from the callerSubject:
    URLConnection stsConnection = null;
    try {
      final String s4uURL = getSTSURLForSPN(spn);
      stsConnection = new URL(s4uURL).openConnection();
      // The cookie header must be set before getHeaderField, because reading a response header
      // opens the connection, and URLConnection rejects request properties once it is connected.
      WASSecurity.preauthenticateWithLTPACookie(stsConnection);
      // The token is read from the STS response's Authorization header; the response body is never
      // read.
      spnegoToken = stsConnection.getHeaderField(HEADER_AUTHORIZATION);
      // An empty header counts as no token. The exception thrown here is caught below and turned
      // into the delegation-hint SecurityException.
      if (spnegoToken == null || spnegoToken.isEmpty()) {
        throw new Exception("The STS did not return a SPNEGO token.");
      }
      logger.fine(String.format("Returning SPNEGO token '%s' for SPN '%s' from STS.", truncateToLoggableToken(spnegoToken), spn));
      return spnegoToken;
    }
    catch (Exception e) {
      // Only the log keeps the underlying STS error; the SecurityException thrown below carries
      // only the SPN and a delegation hint, without the cause.
      String emsg = String.format("Error retrieving SPNEGO token from STS for SPN '%s': '%s'.", spn, e.getMessage());
      logger.severe(emsg);
      emsg = String.format("Unable to retrieve SPNEGO token for SPN '%s'. Make sure that delegation permission was granted to this SPN.", spn);
      throw new SecurityException(emsg);
    }
    finally {
      // Release the STS connection and its socket:
      if (stsConnection instanceof HttpURLConnection) {
        ((HttpURLConnection)stsConnection).disconnect();
      }
    }
  }

  /**
   * Utility method for truncating the SPNEGO token to a length suitable for
   * logging. Otherwise the logs get bloated.
   * @param token the token to be truncated.
   * @return the truncated token.
   */
  public static String truncateToLoggableToken(final String token) {
    // If the token is provided, return a shortened form for logging purposes:
    if (token == null) {
      return "[null!]";
    }
    // Tokens up to 32 characters are logged whole. A 100-character token is logged as its first 32
    // characters plus "...", 35 characters in all.
    final int logLength = 32;
    if (token.length() > logLength) {
      return token.substring(0, logLength) + "...";
    }
    return token;
  }

  /**
   * Detects whether the WebSphere SpnegoHelper class is available, then this
   * WAS environment can extract SPNEGO tokens from callers' subjects.
   * @return <code>true</code> if the SpnegoHelper class is available,
   *         <code>false</code> otherwise.
   */
  private static boolean isSpnegoHelperAvailable() {
    // Throwable is caught because a missing class can also surface as NoClassDefFoundError or
    // another LinkageError, not only ClassNotFoundException.
    if (isSpnegoHelperAvailable == null) {
      try {
        Class.forName("com.ibm.websphere.security.s4u2proxy.SpnegoHelper");
        logger.info("SpnegoHelper available -> get SPNEGO token from caller's Subject.");
        isSpnegoHelperAvailable = true;
      } catch (Throwable e) {
        logger.warning("SpnegoHelper not available -> get SPNEGO token from STS instead of from caller's Subject.");
        isSpnegoHelperAvailable = false;
      }
    }
    return isSpnegoHelperAvailable;
  }
  
  /**
   * Retrieves the STS URL for the specified SPN.
   * @param spn The SPN for which the STS service is needed.
   * @return The complete S4U URL for the specified SPN.
   */
  private static String getSTSURLForSPN(final String spn) {
    // This depends on the SPN being the last part of the URL!
    final String s4uURL = getSTSURLStemFromCD() + spn + SPN_SUFFIX;
    logger.fine("STS URL for SPN: " + s4uURL);
    return s4uURL;
  }
  
  /**
   * Retrieves the stem of the STS service URL from the central directory CD.
   * @return The stem of the STS service URL (without SPN).
   */
  private static synchronized String getSTSURLStemFromCD() {
    // First get the cached URL from a static variable:
    if (stsURL == null) {
      // A failed lookup throws before stsURL is assigned, so stsURL stays null and the next call
      // retries the whole lookup.
      String propKey = null;
      String propValue = null;
      // Not set yet -> retrieve from CD:
      try {
        // The WAS 8 property wins whenever it is set. It is parsed with fromValue, while the
        // Liberty property and the default use fromShortValue, so the two properties take
        // different spellings.
        propKey = WAS8_KEY_ENVIRONMENT;
        propValue = System.getProperty(propKey);
        Environment environment;
        if (propValue != null) {
          // System property was set for a WAS 8 environment:
          environment = Environment.fromValue(propValue);
        } else {
          // WAS 8 property not set, so be compatible with Liberty:
          propKey = WLP_KEY_ENVIRONMENT;
          propValue = System.getProperty(propKey);
          if (propValue == null) {
            // Liberty property not set either. Default to production:
            propValue = Environment.PRODUCTION.shortValue();
            logger.warning("System property for the environment not set, assuming 'prod' for PRODUCTION.");
            // propKey already names the Liberty property here, so this message asks for the
            // Liberty key.
            logger.warning(String.format("Please set System property '%s=<exp|dev|train|prod>'", propKey));
          }
          environment = Environment.fromShortValue(propValue);
        }
        CDHelper.setEnvironment(environment);
        stsURL = CDHelper.getSTSURL();

      } catch (IllegalArgumentException e) {
        final String emsg = String.format("Illegal environment value '%s' for system property '%s'.", propValue, propKey);
        logger.severe(emsg);
        throw new SecurityException(emsg, e);
      } catch (Exception e) {
        final String emsg = String.format("Error retrieving STS URL from CD: '%s'.", e.getMessage());
        logger.severe(emsg);
        throw new SecurityException(emsg, e);
      }
      // Make sure the STS URL ends with a forward slash:
      if(!stsURL.endsWith("/")) {
        stsURL += "/";
      }
    }
    return stsURL;
  }
  
  /**
   * Attaches an LTPA cookie of the logged on user to the specified
   * <code>HTTPRequest</code> which will then make outbound HTTPRequest calls
   * with the same security session. This ensures same-sign-on between the
   * caller and the callee.
   * @param httpRequest
   *          The <code>HTTPRequest</code> to attach an LTPA token to.
   */
  public static void preauthenticateWithLTPACookie(final HttpRequestBase httpRequest) {
    final Cookie ltpaCookie = getLTPACookie();
    if(ltpaCookie != null) {
      try {
        // preauthenticate with LTPA cookie:
        httpRequest.setHeader(HEADER_COOKIE, ltpaCookie.getName()+"="+ltpaCookie.getValue());
        logger.fine("preauthenticate HttpRequest: LTPA cookie '"+ltpaCookie.getName()+"' attached");
      }
      catch (final Exception e) {
        final String emsg = "Failed to add LTPA cookie to HttpRequest: "+e.getMessage();
        logger.severe(emsg);
        throw new SecurityException(emsg);
      }
    }
    else {
      final String emsg = "Failed to retrieve LTPA cookie, could not add to HttpRequest.";
      logger.severe(emsg);
      throw new SecurityException(emsg);
    }
  }
  
  /**
   * Attaches BASIC SECURITY credentials to the <code>HTTPRequest</code>.
   * @param httpRequest The <code>HTTPRequest</code> to attach the Authorization
   * header to.
   * @param userID The user ID to login with.
   * @param password The password for this user ID.
   */
  public static void preauthenticateBASIC(final HttpRequestBase httpRequest, final String userID, final String password) {
    // emitNoIdPwdError always throws, so an empty ID or password never reaches the header code.
    if((userID == null) || (userID.length() == 0) || (password == null) || (password.length() == 0)) {
      emitNoIdPwdError("HttpRequest");
    }
    else {
      try {
        // getBytes() uses the platform default charset, so non-ASCII IDs or passwords encode
        // differently across JVMs. For example, "u:p" becomes "dTpw", sent as "Basic dTpw".
        final String uidPwdB64 = DatatypeConverter.printBase64Binary((userID+":"+password).getBytes());
        // preauthenticate with BASIC SECURITY:
        httpRequest.setHeader(HEADER_AUTHORIZATION, "Basic "+uidPwdB64);
        logger.fine("preauthenticate HttpRequest: BASIC credentials for user '"+userID+"' attached");
      }
      catch (final Exception e) {
        final String emsg = "Failed to preauthenticate HttpRequest with user ID and password: "+e.getMessage();
        logger.severe(emsg);
        throw new SecurityException(emsg, e);
      }
    }
  }

  /**
   * Attaches BASIC SECURITY credentials to the <code>URLConnection</code>.
   * @param urlConnection
   *          The <code>URLConnection</code> to attach the Authorization
   *          header to.
   * @param userID The user ID to login with.
   * @param password The password for this user ID.
   */
  public static void preauthenticateBASIC(final URLConnection urlConnection, final String userID, final String password) {
    if((userID == null) || (userID.length() == 0) || (password == null) || (password.length() == 0)) {
      emitNoIdPwdError("URLConnection");
    }
    else {
      try {
        // getBytes() uses the platform default charset, so non-ASCII IDs or passwords encode
        // differently across JVMs. For example, "u:p" becomes "dTpw".
        final String uidPwdB64 = DatatypeConverter.printBase64Binary((userID+":"+password).getBytes());
        urlConnection.setRequestProperty(HEADER_AUTHORIZATION, "Basic "+uidPwdB64);
        logger.fine("preauthenticate URLConnection: BASIC credentials for user '"+userID+"' attached");
      }
      catch (final Exception e) {
        final String emsg = "Failed to preauthenticate URLConnection with user ID and password: "+e.getMessage();
        logger.severe(emsg);
        throw new SecurityException(emsg, e);
      }
    }
  }

  /**
   * Attaches LTPA cookie of logged on user to the specified
   * <code>BindingProvider</code> which will then make outbound HTTPRequest 
   * calls with the same security session. This ensures same-sign-on 
   * between the caller and the callee.
   * @param webserviceStub
   *          The stub of the web service to preauthenticate for.
   */
  @SuppressWarnings("unchecked")
  public static void preauthenticateWithLTPACookie(final BindingProvider webserviceStub) {
    final Cookie ltpaCookie = getLTPACookie();
    if(ltpaCookie != null) {
      try {
        final Map<String, Object> requestContext = webserviceStub.getRequestContext();
        // Work on a copy of any existing request headers:
        Map<String, List<String>> requestHeaders = (Map<String, List<String>>)requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
        if(requestHeaders != null) {
          // The copy keeps headers set by others and avoids writing into a map that may be
          // unmodifiable. Any previous Cookie entry is overwritten.
          requestHeaders = new HashMap<>(requestHeaders);
        }
        else {
          requestHeaders = new HashMap<>();
        }
        // Add the LTPA cookie (single, overwrites previous contents):
        requestHeaders.put(HEADER_COOKIE, Collections.singletonList(ltpaCookie.getName()+"="+ltpaCookie.getValue()));
        // ...and put back the contents into the request context:
        requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, requestHeaders);
        logger.fine("preauthenticate BindingProvider: LTPA cookie '"+ltpaCookie.getName()+"' attached");
      }
      catch (final Exception e) {
        final String emsg = "Failed to add LTPA cookie to BindingProvider: "+e.getMessage();
        logger.severe(emsg);
        throw new SecurityException(emsg, e);
      }
    }
    else {
      final String emsg = "Failed to retrieve LTPA cookie, could not add to BindingProvider.";
      logger.severe(emsg);
      throw new SecurityException(emsg);
    }
  }

  /**
   * Attaches basic authentication data to the <code>BindingProvider</code>.
   * @param webserviceStub The stub of the web service to preauthenticate for.
   * @param userID The user ID to login with.
   * @param password The password for this user ID.
   */
  public static void preauthenticateBASIC(final BindingProvider webserviceStub, final String userID, final String password) {
    if((userID == null) || (userID.length() == 0) || (password == null) || (password.length() == 0)) {
      emitNoIdPwdError("BindingProvider");
    }
    else {
      try {
        // No header is built here: the JAX-WS runtime sends Basic credentials from these two
        // request-context properties.
        webserviceStub.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, userID);
        webserviceStub.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
        logger.fine("preauthenticate BindingProvider: BASIC credentials for user '"+userID+"' attached");
      }
      catch (final Exception e) {
        final String emsg = "Failed to preauthenticate BindingProvider with user ID and password: "+e.getMessage();
        logger.severe(emsg);
        throw new SecurityException(emsg, e);
      }
    }
  }

  /**
   * Creates a new JAAS session using the specified callback handler. It is the
   * caller's responsibility to ensure that the callback handler will
   * authenticate the caller as he or she desires (i.e. via LTPA or via basic
   * authentication).
   * 
   * @param ch
   *          The callback handler used for the login.
   * @return The established JAAS session.
   */
  private static Subject login(final CallbackHandler ch) throws Exception {
    Subject subject = null;
    // "WSLogin" is the JAAS login configuration name. A rejected login throws LoginException here,
    // which the public callers wrap in SecurityException.
    final LoginContext lc = new LoginContext("WSLogin", ch);
    lc.login();
    subject = lc.getSubject();
    // The run-as subject is set only after login succeeds. This is what later makes
    // getWSCredential and the group and name getters see this user on the current thread.
    WSSubject.setRunAsSubject(subject);
    return subject;
  }

  /**
   * Removes any preceding domain information from the specified name. For
   * example, "xyz/J123456" or "CN=J123456,o=xyz" becomes "J123456".
   * 
   * @param name
   *          The name to be stripped.
   * @return The domainless version of the specified name.
   */
  private static String stripDomain(final String name) {
    // Strip WAS security domain if present:
    final int i = name.indexOf('/');
    // Everything after the first '/' is kept, e.g. "xyz/J123456" gives "J123456" and "a/b/c" gives
    // "b/c".
    final String s = (i >= 0) ? name.substring(i + 1) : name;
    
    // E.g. "CN=J123456,o=xyz"
    if(s.toLowerCase().startsWith("cn=")) {
      // The "cn=" prefix is matched in any case, and the comma search starts after it.
      // "CN=J123456,o=xyz" gives "J123456", "cn=J1" gives "J1", and "CN=,o=x" gives "".
      final int j = s.indexOf(',', 3);
      return (j >= 0) ? s.substring(3, j) : s.substring(3);
    }
    
    // Otherwise "J123456":
    return s;
  }

  /**
   * Gets the JAAS security credential of the current run-as subject.
   * 
   * @return The security credential, or <code>null</code> if none is
   *         available.
   */
  private static WSCredential getWSCredential() {
    WSCredential wsc = null;
    try {
      final Subject subject = WSSubject.getRunAsSubject();
      if (subject != null) {
        // Only the first WSCredential is taken. An empty set throws NoSuchElementException, which
        // is caught below and yields null.
        wsc = subject.getPublicCredentials(WSCredential.class).iterator().next();
      }
    }
    catch (final Exception e) {
      logger.log(Level.SEVERE, "Failed to get security credential, returning 'null'.", e);
    }
    return wsc;
  }
  
  /**
   * Helper method to retrieve the LTPA cookie associated with a call context,
   * trying the WAS security helper first and the Liberty one second.
   * 
   * @return LTPA cookie assigned in the context of the current request.
   */
  public static Cookie getLTPACookie() {
    Cookie ltpaCookie = null;
    String securityHelper = null;

    try {
      // The class name is recorded before each attempt, so the FINE log names the helper that
      // actually returned the cookie.
      securityHelper = WAS_SECURITY_HELPER;
      final Class<?> securityHelperClass = Class.forName(securityHelper);
      final Method getLTPACookieMethod = securityHelperClass.getMethod("getLTPACookieFromSSOToken");
      // invoke(null) calls the static helper. Any failure here, including a ClassCastException,
      // moves on to Liberty. A null cookie from WAS is accepted and Liberty is not tried.
      ltpaCookie = (Cookie)getLTPACookieMethod.invoke(null);
    } catch (final Exception wasExc) {
      // Call failed, try WLP (Liberty):
      try {
        securityHelper = LIBERTY_SECURITY_HELPER;
        final Class<?> securityHelperClass = Class.forName(securityHelper);
        final Method getLTPACookieMethod = securityHelperClass.getMethod("getSSOCookieFromSSOToken");
        ltpaCookie = (Cookie)getLTPACookieMethod.invoke(null);
      } catch (final Exception wlpExc) {
        // Both WAS and WLP failed/unsupported ->
        // Throw SecurityException:
        final String emsg = String.format(
            "Error retrieving LTPA cookie from WSSecurityHelper (WAS: %s) and from WebSecurityHelper (WLP: %s).",
            wasExc.getMessage(), wlpExc.getMessage());
        // The message carries both failure texts; neither exception is attached as a cause.
        throw new SecurityException(emsg);
      }
    }
    
    // Log the retrieved LTPA cookie:
    if (ltpaCookie == null) {
      logger.warning("LTPA cookie is null -> unauthenticated? returning null.");
    } else {
      // The guard skips truncating and formatting the cookie when FINE logging is off.
      if (logger.isLoggable(Level.FINE)) {
        logger.fine(String.format(
            "Retrieved LTPA cookie '%s' from class %s", truncateToLoggableToken(ltpaCookie.getValue()), securityHelper));
      }
    }
    return ltpaCookie;
  }

  /**
   * Logs and throws the error for a missing user ID or password.
   * 
   * @param target Name of the object that could not be preauthenticated.
   */
  private static void emitNoIdPwdError(final String target) {
    final String emsg = "User ID and/or password is null or empty, could not preauthenticate "+target+".";
    logger.severe(emsg);
    throw new SecurityException(emsg);
  }
}

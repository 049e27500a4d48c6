/*
 * Checks that WASSecurity puts a SPNEGO Authorization header on HttpGet, URLConnection and
 * Dispatch calls, and throws SecurityException when the endpoint, the session or the STS token is
 * missing. The session is the thread's run-as subject: basicLogin fills it, and the tests empty it
 * through WSSubject to drop it. Each header is decoded with negotiated into user, SPN and realm,
 * and SecurityTokenService.lastRequestPath shows which STS stem was asked.
 */
package com.nordaren.ws.security;

import static com.nordaren.ws.security.WASSecurityTest.connectionTo;
import static com.nordaren.ws.security.WASSecurityTest.dispatchTo;
import static com.nordaren.ws.security.WASSecurityTest.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.apache.http.client.methods.HttpGet;
import org.ietf.jgss.GSSCredential;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.websphere.security.auth.WSSubject;
import com.sun.security.auth.UserPrincipal;

import stubs.CentralDirectory;
import stubs.SecurityTokenService;

/**
 * Kerberos/SPNEGO preauthentication through the CD and STS stand-ins, in the
 * default (production) environment.
 */
public class KerberosTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        // start returns at once if the directory already runs, so each test class can call it. It
        // also starts SecurityTokenService at the STS endpoints listed in the directory, which
        // every token request here needs.
        CentralDirectory.start();
    }

    /** Decodes "Negotiate &lt;Base64&gt;" into what the token was issued for. */
    static String negotiated(String authorization) {
        assertTrue(authorization, authorization.startsWith("Negotiate "));
        return new String(Base64.getDecoder().decode(authorization.substring("Negotiate ".length())));
    }

    @After
    public void endSession() {
        WSSubject.setRunAsSubject(null);
    }

    @Test
    public void stsTokenGoesOnEachKindOfCall() throws Exception {
        WASSecurity.basicLogin("j123456", "Secret123");

        HttpGet httpGet = new HttpGet("http://service.corp.example:8443/ws");
        // The SPN is expected to keep the port of the URL. Port 8443 gives
        // HTTP/service.corp.example:8443, while the portless URL below gives
        // HTTP/service.corp.example, each followed by @CORP.EXAMPLE.
        WASSecurity.preauthenticateWithKerberos(httpGet);
        assertEquals("j123456:HTTP/service.corp.example:8443@CORP.EXAMPLE",
                     negotiated(httpGet.getFirstHeader("Authorization").getValue()));
        assertTrue(SecurityTokenService.lastRequestPath().startsWith("/sts/prod/"));

        // connectionTo is used because the JDK's HttpURLConnection does not give the Authorization
        // request header back.
        URLConnection urlConnection = connectionTo("http://service.corp.example/ws");
        WASSecurity.preauthenticate(urlConnection);
        assertEquals("j123456:HTTP/service.corp.example@CORP.EXAMPLE",
                     negotiated(urlConnection.getRequestProperty("Authorization")));

        Dispatch<Source> dispatch = dispatchTo("http://service.corp.example:9080/ws");
        // The LTPA cookie is set first, so the test can show that adding the Kerberos header keeps
        // the Cookie header already in the request context.
        WASSecurity.preauthenticateWithLTPACookie(dispatch);
        WASSecurity.preauthenticate(dispatch);
        assertEquals("j123456:HTTP/service.corp.example:9080@CORP.EXAMPLE",
                     negotiated(header(dispatch, "Authorization")));
        // The headers set before stay on the stub:
        assertEquals("LtpaToken2=ajEyMzQ1Ng==", header(dispatch, "Cookie"));
    }

    @Test
    public void gssCredentialsOfTheCallerGoThroughSpnegoHelper() {
        Subject subject = WASSecurity.basicLogin("k654321", "Passw0rd");
        // Only the Object methods of a credential are called on the way:
        Object credential = new Object();
        // Method.invoke on a plain Object throws IllegalArgumentException for any method that
        // GSSCredential declares, so such a call would fail the test.
        subject.getPrivateCredentials().add(Proxy.newProxyInstance(getClass().getClassLoader(),
                                                                   new Class<?>[] { GSSCredential.class },
                                                                   (proxy, method, args) -> method.invoke(credential, args)));
        // No realm is expected on this path, unlike the STS path, where the same SPN is asked for
        // with @CORP.EXAMPLE appended.
        assertEquals("k654321:HTTP/service.corp.example",
                     negotiated(WASSecurity.getSpnegoToken("HTTP/service.corp.example")));
    }

    @Test
    public void missingEndpointSessionOrStsTokenThrowSecurityException() {
        WASSecurity.basicLogin("j123456", "Secret123");
        try {
            WASSecurity.preauthenticateWithKerberos(dispatchTo(null));
            fail("no endpoint address, but a token was attached");
        } catch (SecurityException expected) {
            // the SPN comes from the endpoint address
        }

        WSSubject.setRunAsSubject(null);
        try {
            WASSecurity.preauthenticateWithKerberos(new HttpGet("http://service.corp.example/ws"));
            fail("no session, but the STS gave a token");
        } catch (SecurityException expected) {
            // the STS needs the session's LTPA cookie
        }

        Subject unknownUser = new Subject();
        unknownUser.getPrincipals().add(new UserPrincipal("nobody"));
        // No basicLogin filled this subject. The path assertion below shows the request still
        // reached the STS, so the refusal comes from the STS's 401 answer.
        WSSubject.setRunAsSubject(unknownUser);
        try {
            WASSecurity.getSpnegoToken("HTTP/service.corp.example");
            fail("the STS refused, but a token was returned");
        } catch (SecurityException expected) {
            assertEquals("/sts/prod/HTTP/service.corp.example@CORP.EXAMPLE", SecurityTokenService.lastRequestPath());
        }
    }
}

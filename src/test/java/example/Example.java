package example;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.http.client.methods.HttpGet;

import com.nordaren.ws.security.GenericCookieRetrievalCallback;
import com.nordaren.ws.security.JavaClientLtpaCookieRetrievalCallback;
import com.nordaren.ws.security.SRCookieHandler;
import com.nordaren.ws.security.WASSecurity;

import stubs.CentralDirectory;

/**
 * Uses the library as an application would: logs in, asks who is logged on,
 * puts LTPA, BASIC and Kerberos credentials on an outbound call, and lets a
 * Java client's HTTP requests carry cookies. Runs against the stand-ins in
 * stubs/ (see README.md).
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // The Kerberos step below needs the STS that starting the CD brings up.
        CentralDirectory.start();

        WASSecurity.basicLogin("j123456", "Secret123");
        System.out.println("User:   " + WASSecurity.getDomainlessSecurityName());
        System.out.println("Groups: " + WASSecurity.getDomainlessUserGroups());

        HttpGet request = new HttpGet("http://service.corp.example:8443/orders");
        WASSecurity.preauthenticateWithLTPACookie(request);
        System.out.println("LTPA:     Cookie: " + request.getFirstHeader("Cookie").getValue());
        // BASIC and Kerberos both use Authorization, and getFirstHeader shows only the first such
        // header on the request.
        WASSecurity.preauthenticateBASIC(request, "j123456", "Secret123");
        System.out.println("BASIC:    Authorization: " + request.getFirstHeader("Authorization").getValue());
        // The STS issues the token from the LTPA cookie of the basicLogin session.
        WASSecurity.preauthenticateWithKerberos(request);
        System.out.println("Kerberos: Authorization: " + request.getFirstHeader("Authorization").getValue());

        // The default CookieHandler is shared by the whole JVM. Once it is set, every later Java
        // client request consults these callbacks.
        SRCookieHandler.setAsDefault();
        SRCookieHandler.addCookieRetrievalCallback(new JavaClientLtpaCookieRetrievalCallback("j123456", "Secret123"));
        GenericCookieRetrievalCallback language =
            new GenericCookieRetrievalCallback(Collections.singletonList(new Cookie("LANG", "en")));
        language.setCookieDomains(Arrays.asList("corp.example"));
        SRCookieHandler.addCookieRetrievalCallback(language);
        URI uri = URI.create("http://service.corp.example/orders");
        List<String> cookies =
            CookieHandler.getDefault().get(uri, Collections.<String, List<String>>emptyMap()).get("Cookie");
        // cookies is null, and get(0) throws, if no callback matched the URI.
        System.out.println("Java client request to " + uri + ": Cookie: " + cookies.get(0));

        // Stops the stand-in servers too.
        System.exit(0);
    }
}

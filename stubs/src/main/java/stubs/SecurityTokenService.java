package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the STS that issues SPNEGO tokens on behalf of a logged-in
 * user: a JDK HttpServer serving GET &lt;stem&gt;&lt;SPN&gt;. A request that
 * carries the LtpaToken2 cookie of a registered user gets 200 with the header
 * "Authorization: Negotiate ..." for that user and SPN; any other gets 401
 * and no Authorization header.
 */
public final class SecurityTokenService {

    private static final Logger logger = Logger.getLogger(SecurityTokenService.class.getName());

    private static volatile String lastRequestPath = null;

    private SecurityTokenService() { }

    /**
     * Starts the STS at the given URL stems, one server per port.
     *
     * @param stems the STS URL stems, as the CD names them.
     * @throws IOException if a server cannot be started.
     */
    static void start(List<URL> stems) throws IOException {
        Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();
        for (URL stem : stems) {
            HttpServer server = servers.get(stem.getPort());
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(stem.getHost(), stem.getPort()), 0);
                servers.put(stem.getPort(), server);
            }
            String contextPath = stem.getPath().endsWith("/") ? stem.getPath() : stem.getPath() + "/";
            server.createContext(contextPath, new TokenHandler(contextPath));
            logger.info("STS stand-in serving " + stem);
        }
        for (HttpServer server : servers.values()) {
            server.start();
        }
    }

    /**
     * Gets the path of the last request the STS received.
     *
     * @return the path, or null before the first request.
     */
    public static String lastRequestPath() {
        return lastRequestPath;
    }

    private static final class TokenHandler implements HttpHandler {

        private final String contextPath;

        TokenHandler(String contextPath) {
            this.contextPath = contextPath;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            lastRequestPath = path;
            String spn = path.substring(contextPath.length());
            String user = ltpaUser(exchange.getRequestHeaders().get("Cookie"));
            int status = 401;
            if (UserRegistry.isRegistered(user)) {
                exchange.getResponseHeaders().set("Authorization", Tokens.negotiate(user, spn));
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        }

        private static String ltpaUser(List<String> cookieHeaders) {
            if (cookieHeaders != null) {
                for (String header : cookieHeaders) {
                    for (String cookie : header.split(";")) {
                        String[] nameValue = cookie.trim().split("=", 2);
                        if ((nameValue.length == 2) && Tokens.LTPA_COOKIE_NAME.equals(nameValue[0])) {
                            return Tokens.userOf(nameValue[1]);
                        }
                    }
                }
            }
            return null;
        }
    }
}

// Stand-in for the vendor's policy API: serves a policy JSON file at https://localhost/v1/policy.json (port 443).
// Usage: java -cp target/classes standin.PolicyServer POLICY.json KEYSTORE.p12 PASSWORD (a key pair for CN=localhost).
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class PolicyServer {
    private PolicyServer() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 3) { System.err.println("usage: PolicyServer POLICY.json KEYSTORE.p12 PASSWORD"); System.exit(2); }
        start(Path.of(args[0]), Path.of(args[1]), args[2].toCharArray());
        System.out.println("policy stand-in: https://localhost/v1/policy.json serves " + args[0]);
        Thread.currentThread().join();
    }

    /** Serves the file as it is at each request (GET /v1/policy.json, application/json); stop() ends it. */
    public static HttpsServer start(Path policy, Path keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = exchange.getRequestMethod().equals("GET") && path.equals("/v1/policy.json") && Files.isRegularFile(policy);
            byte[] body = found ? Files.readAllBytes(policy) : new byte[0];
            String token = exchange.getRequestHeaders().getFirst("OAI-Sites-Authorization");
            System.out.println("policy " + exchange.getRequestMethod() + " " + path + " " + (found ? 200 : 404)
                + " token " + (token != null && token.startsWith("Bearer ") ? "sent" : "none"));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }
}

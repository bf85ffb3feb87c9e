/*
 * Builds a RESTServer around a one-resource application and checks it over HTTPS. A request
 * without credentials gets 401, and one with the configured user and password gets 200 and the
 * resource's body. A wrong key store password makes start throw RESTServerException.
 */
package ch.schiller.schillerlink.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.schillerlink.SchillerLinkConstants;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

import org.apache.http.ssl.SSLContextBuilder;
import org.junit.jupiter.api.Test;

class RESTServerTest {
    private static final String KEYSTORE_PASSWORD = "<keystore-password>";

    /**
     * GET on /hello returns plain text, so the body can be compared directly.
     */
    @Path("/hello")
    public static class HelloResource {
        @GET
        public String hello() {
            return "hello";
        }
    }

    public static class HelloApp extends Application {
        @Override
        public Set<Class<?>> getClasses() {
            return Set.of(HelloResource.class);
        }
    }

    @Test
    void servesOverHttpsBehindBasicAuthentication() throws Exception {
        // Both tests use port 7172; the first stops its server in finally, so the port is free
        // again.
        RESTServer server = RESTServerBuilder.create(HelloApp.class).withContextPath("/test").withHttpsPort(7172)
                .withKeystore(SchillerLinkConstants.KEYSTORE_FILENAME, KEYSTORE_PASSWORD)
                .withBasicAuthentication("user", "secret").build();
        server.start();
        try {
            HttpClient client = HttpClient.newBuilder().sslContext(SSLContextBuilder.create()
                    .loadTrustMaterial(getClass().getResource("/schillerlink.jks"), KEYSTORE_PASSWORD.toCharArray())
                    .build()).build();
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:7172/test/hello"));
            // No Authorization header yet, so the server answers 401 before the resource runs.
            assertEquals(401, client.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode());

            // user:secret in UTF-8, Base64-encoded, matching withBasicAuthentication("user",
            // "secret").
            String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
            // header adds to the same builder, so only this second request carries the
            // credentials.
            HttpResponse<String> response = client.send(request.header("Authorization", "Basic " + credentials).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertEquals("hello", response.body());
        } finally {
            server.stop();
        }
    }

    @Test
    void startWithUnreadableKeyStoreFails() {
        // Only the key store password differs from the first test; build still succeeds, and the
        // failure comes from start.
        RESTServer server = RESTServerBuilder.create(HelloApp.class).withContextPath("/test").withHttpsPort(7172)
                .withKeystore(SchillerLinkConstants.KEYSTORE_FILENAME, "wrong").build();
        assertThrows(RESTServerException.class, server::start);
    }
}

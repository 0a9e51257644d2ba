package com.taldenex.broker.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldenex.broker.model.BrokerConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import software.amazon.awssdk.crt.http.HttpProxyOptions;

class HttpProxyTest {
    @TempDir
    Path dir;

    @Test
    void proxyCarriesHttpTrafficWithBasicCredentials() throws Exception {
        List<String> proxied = new CopyOnWriteArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            if (authorization == null) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
            } else {
                proxied.add(exchange.getRequestURI() + " " + authorization);
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        proxy.start();
        String config = BrokerHarness.BOOTSTRAP.formatted(dir) + """
                  http_proxy:
                    host: 127.0.0.1
                    port: %d
                    username: user
                    password: secret
                """.formatted(proxy.getAddress().getPort());
        try (AnnotationConfigApplicationContext context = BrokerHarness.context(dir, config, null)) {
            HttpProxyOptions options = context.getBean(BrokerConfig.class).getHttpProxyOptions().orElseThrow();
            assertEquals(HttpProxyOptions.HttpProxyConnectionType.Tunneling, options.getConnectionType());
            assertEquals(HttpProxyOptions.HttpProxyAuthorizationType.Basic, options.getAuthorizationType());
            assertEquals("user", options.getAuthorizationUsername());

            HttpResponse<Void> response = context.getBean(HttpClient.class).send(
                    HttpRequest.newBuilder(URI.create("http://scripts.example/run.sh")).build(),
                    HttpResponse.BodyHandlers.discarding());
            assertEquals(204, response.statusCode());
            assertEquals(List.of("http://scripts.example/run.sh Basic dXNlcjpzZWNyZXQ="), proxied);
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    void basicAuthorizationOnlyWithBothCredentials() {
        BrokerConfig.HttpProxyConfig proxy = new BrokerConfig.HttpProxyConfig();
        proxy.setHost("proxy.example");
        proxy.setUsername("user");
        proxy.setConnectionType(HttpProxyOptions.HttpProxyConnectionType.Forwarding);
        HttpProxyOptions options = proxy.toHttpProxyOptions();

        assertEquals(HttpProxyOptions.HttpProxyAuthorizationType.None, options.getAuthorizationType());
        assertEquals(HttpProxyOptions.HttpProxyConnectionType.Forwarding, options.getConnectionType());
    }
}

package com.taldenex.broker.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.Constants;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.service.BrokerRunner;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SpringContextConfigTest {
    private static final String CONFIG = """
            config:
              cache_path: %s
              bootstrap:
                tenant_subdomain: " demo "
                port: 8443
                authentication_token: abc
            resource_types:
              postgres:
                orders-db:
                  max_supported_version: local
                  checkout_script: /bin/true
            """;

    @TempDir
    Path dir;

    private AnnotationConfigApplicationContext start(String cachePath) throws Exception {
        Path config = Files.writeString(dir.resolve("broker-config.yml"), CONFIG.formatted(cachePath));
        System.setProperty(Constants.BROKER_CONFIG_PROPERTY_KEY, config.toString());
        return new AnnotationConfigApplicationContext(SpringContextConfig.class);
    }

    @Test
    void contextStartsFromYamlFile() throws Exception {
        try (AnnotationConfigApplicationContext context = start(dir.toString())) {
            context.getBean(BrokerRunner.class);
            HttpRequest bootstrapRequest = context.getBean(HttpRequest.class);
            assertEquals("https://demo.broker-tenant.example:8443/api/broker/bootstrap", bootstrapRequest.uri().toString());
            assertEquals("TOKEN abc", bootstrapRequest.headers().firstValue("Authorization").orElseThrow());
            assertEquals(Map.of("postgres", Map.of("orders-db", "local")),
                    context.getBean(com.taldenex.broker.model.SupportedResourceTypes.class).toBootstrapPermissions());
        }
    }

    @Test
    void missingCacheDirectoryStopsTheStart() {
        BeanCreationException failure = assertThrows(BeanCreationException.class,
                () -> start(dir.resolve("missing").toString()));
        BrokerRuntimeException cause = (BrokerRuntimeException) failure.getMostSpecificCause();
        assertEquals(ErrorReason.BROKER_CONFIG, cause.getReason());
    }
}

/*
 * Holds broker settings filled through the Lombok setters and hands them out with defaults
 * applied. The cache and scripts paths fall back to folders under the working directory, and
 * optional bootstrap values come back as Optional. Most getters read through the nested Bootstrap
 * object, so they throw NullPointerException until setBootstrap has been called. getCachePath and
 * getHttpProxyOptions do not touch it.
 */
package com.taldenex.broker.model;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import software.amazon.awssdk.crt.http.HttpProxyOptions;

@Setter
public class BrokerConfig {

    private static final String DEFAULT_BOOTSTRAP_SCRIPTS_PATH = Path.of(Constants.WORKING_DIRECTORY,
                                                                          "bootstrap").toString();
    private static final String DEFAULT_CACHE_PATH = Path.of(Constants.WORKING_DIRECTORY,
                                                             "cache").toString();

    public String getCachePath() {
        return Optional
                .ofNullable(cachePath).orElse(DEFAULT_CACHE_PATH);
    }

    public String getScriptsPath() {
        return Optional
                .ofNullable(bootstrap.scriptsPath)
                .orElse(DEFAULT_BOOTSTRAP_SCRIPTS_PATH);
    }

    /**
     * Returned as stored, but the setter trims it on the way in, so surrounding whitespace does
     * not reach callers.
     */
    public String getTenantSubdomain() {
        return bootstrap.tenantSubdomain;
    }

    public Optional<String> getAuthenticationToken() {
        return Optional.ofNullable(bootstrap.authenticationToken);
    }

    public Optional<String> getAuthenticationTokenGenerator() {
        return Optional.ofNullable(bootstrap.authenticationTokenGenerator);
    }

    public Optional<String> getBrokerNameGenerator() {
        return Optional.ofNullable(bootstrap.brokerNameGenerator);
    }

    public Optional<String> getResourcesGenerator() {
        return Optional.ofNullable(bootstrap.resourcesGenerator);
    }

    public Optional<String> getBootstrapExecuteEnvironment() {
        return Optional.ofNullable(bootstrap.executionEnvironment);
    }

    /**
     * Builds a fresh HttpProxyOptions on every call; with no httpProxy section the result is
     * empty.
     */
    public Optional<HttpProxyOptions> getHttpProxyOptions() {
        return Optional.ofNullable(httpProxy)
                .map(HttpProxyConfig::toHttpProxyOptions);
    }

    /**
     * Yields a colon-prefixed suffix for appending to a host, so port 8443 gives ":8443". Port 443
     * or an unset port gives an empty string, leaving 443 implicit.
     */
    public String getBootstrapPort() {
        var portString = "";
        var port = bootstrap.port;
        if (Objects.nonNull(port) && port != 443) {
            portString = ":" + port;
        }
        return portString;
    }

    private String cachePath;
    private Bootstrap bootstrap;
    private HttpProxyConfig httpProxy;

    /**
     * Bootstrap section, read only through the outer getters; an unset Integer port stays null
     * rather than zero, which getBootstrapPort relies on.
     */
    @Setter
    @NoArgsConstructor
    private static class Bootstrap {

        private Integer port;
        private String executionEnvironment;
        private String scriptsPath;
        private String tenantSubdomain;
        private String authenticationToken;
        private String authenticationTokenGenerator;
        private String brokerNameGenerator;
        private String resourcesGenerator;

        /**
         * Trims surrounding whitespace; a null value throws NullPointerException here.
         */
        public void setTenantSubdomain(final String tenantSubdomain) {
            this.tenantSubdomain = tenantSubdomain.trim();
        }
    }

    /**
     * Proxy section; port is a primitive int, so an absent value reads as 0.
     */
    @Setter
    public static class HttpProxyConfig {

        private String host;
        @Getter
        private int port;
        private String username;
        private String password;
        private HttpProxyOptions.HttpProxyConnectionType connectionType;

        public Optional<String> getUsername() {
            return Optional.ofNullable(username);
        }

        public Optional<String> getPassword() {
            return Optional.ofNullable(password);
        }

        /**
         * Falls back to Tunneling when no connection type was set.
         */
        public HttpProxyOptions.HttpProxyConnectionType getConnectionType() {
            return Objects.nonNull(connectionType) ?
                    connectionType :
                    HttpProxyOptions.HttpProxyConnectionType.Tunneling;
        }

        public HttpProxyOptions toHttpProxyOptions() {
            HttpProxyOptions httpProxyOptions = new HttpProxyOptions();
            httpProxyOptions.setHost(host);
            httpProxyOptions.setPort(port);
            httpProxyOptions.setConnectionType(getConnectionType());
            var username = getUsername();
            var password = getPassword();
            // Basic authorization is applied only when both username and password are present;
            // with just one of them the options carry no credentials.
            if (username.isPresent() && password.isPresent()) {
                httpProxyOptions.setAuthorizationType(HttpProxyOptions.HttpProxyAuthorizationType.Basic);
                httpProxyOptions.setAuthorizationUsername(username.get());
                httpProxyOptions.setAuthorizationPassword(password.get());
            }
            return httpProxyOptions;
        }
    }
}

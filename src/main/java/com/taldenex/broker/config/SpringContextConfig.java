/*
 * Builds the broker's object graph as Spring singletons. The YAML config file is read into a tree:
 * its config section is bound to BrokerConfig, and the whole tree is bound to
 * SupportedResourceTypes. Those feed the HTTP client, the script resolvers, the command executor
 * and the bootstrapper, which in turn feed the MQTT connection manager, BrokerStartup,
 * BrokerShutdown and BrokerRunner. Because the class is a full @Configuration, a call from one
 * bean method to another returns the shared singleton rather than a new object. So the file is
 * parsed once, and components share one executor, one tracker and one signaler.
 */
package com.taldenex.broker.config;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerConfig;
import com.taldenex.broker.model.BrokerProperties;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.Constants;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.SupportedResourceTypes;
import com.taldenex.broker.model.VersionType;
import com.taldenex.broker.service.ActionCommandRetriever;
import com.taldenex.broker.service.AnyScriptResolver;
import com.taldenex.broker.service.AuthenticationTokenProvider;
import com.taldenex.broker.service.BrokerBootstrapper;
import com.taldenex.broker.service.BrokerLifecycleEvents;
import com.taldenex.broker.service.BrokerNameProvider;
import com.taldenex.broker.service.BrokerRequestTracker;
import com.taldenex.broker.service.BrokerRunner;
import com.taldenex.broker.service.BrokerShutdown;
import com.taldenex.broker.service.BrokerStartup;
import com.taldenex.broker.service.CommandExecutor;
import com.taldenex.broker.service.ErrorLogSender;
import com.taldenex.broker.service.InUseClientManager;
import com.taldenex.broker.service.LocalScriptResolver;
import com.taldenex.broker.service.MqttConnectionManager;
import com.taldenex.broker.service.NumberScriptResolver;
import com.taldenex.broker.service.PermissionScriptRetriever;
import com.taldenex.broker.service.ResourcesProvider;
import com.taldenex.broker.service.ScriptResolver;
import com.taldenex.broker.service.ShutdownSignaler;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.crt.http.HttpProxyOptions;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;

/**
 * Main spring configuration class.
 * Sets up all required beans.
 *
 */
@Configuration
public class SpringContextConfig {
    private static final Logger log = LoggerFactory.getLogger(SpringContextConfig.class);

    @Bean
    public SecureRandom randomGenerator() throws NoSuchAlgorithmException {
        // getInstanceStrong uses the algorithm named by the securerandom.strongAlgorithms security
        // property and throws NoSuchAlgorithmException if none is available; on some platforms it
        // can block while gathering entropy.
        return SecureRandom.getInstanceStrong();
    }

    @Bean
    public ShutdownSignaler shutdownSignaler() {
        return ShutdownSignaler.create();
    }

    @Bean
    public ScheduledExecutorService scheduledExecutor() {
        // One pool of 10 threads is shared by the bootstrapper, the connection manager and
        // BrokerStartup.
        return Executors.newScheduledThreadPool(10);
    }

    @Bean
    CountDownLatch shutdownLatch() {
        // A count of 1 means a single countDown releases every thread waiting on the latch that
        // BrokerRunner receives.
        return new CountDownLatch(1);
    }

    @Bean
    public ObjectMapper jsonObjectMapper() {
        // NON_NULL leaves null fields out of written JSON, and unknown incoming fields are ignored
        // instead of failing the read.
        return new ObjectMapper()
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Bean
    public YAMLMapper yamlMapper() {
        YAMLMapper yamlMapper = new YAMLMapper();
        // Snake case maps YAML keys onto Java properties, so a cache_path key fills the cachePath
        // property read by getCachePath.
        yamlMapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
        // Registers any Jackson modules found on the classpath through ServiceLoader, so extra
        // types such as java.time values can bind.
        yamlMapper.findAndRegisterModules();
        yamlMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        yamlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return yamlMapper;
    }

    @Bean
    public JsonNode configJsonNode() throws IOException {
        // The taldenex.broker.config system property overrides the default config file location.
        String configPath = System.getProperty(Constants.BROKER_CONFIG_PROPERTY_KEY, Constants.DEFAULT_BROKER_CONFIG);
        // A missing or malformed file throws IOException here, and that aborts creation of the
        // context.
        return yamlMapper().readTree(new File(configPath));
    }

    @Bean
    public BrokerConfig brokerConfig() throws IOException {
        // Only the config section is bound to BrokerConfig; supportedResourceTypes binds the whole
        // document instead.
        JsonNode node = configJsonNode().get("config");
        return yamlMapper().treeToValue(node, BrokerConfig.class);
    }

    @Bean
    public String cachePath() throws IOException {
        String cacheDirectory = brokerConfig().getCachePath();
        // The directory is checked before any resolver gets the path, so a bad setting stops
        // startup instead of failing on the first script download.
        verifyCacheDirectoryExists(cacheDirectory);
        return cacheDirectory;
    }

    private void verifyCacheDirectoryExists(String cacheDirectory) {
        Path path = Path.of(cacheDirectory);
        // A path that exists but is a regular file fails the isDirectory check, and a read-only
        // directory fails the isWritable check.
        if (Files.notExists(path) || !Files.isDirectory(path) || !Files.isWritable(path)) {
            String errorDetail = String.format("Cache directory %s where downloaded permission scripts are stored does not exist or is not writable.", cacheDirectory);
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.BROKER_CONFIG);
        }
    }

    @Bean
    public SupportedResourceTypes supportedResourceTypes() throws IOException {
        // The top-level tree is bound here; other keys such as config are skipped because unknown
        // properties are ignored.
        return yamlMapper().treeToValue(configJsonNode(), SupportedResourceTypes.class);
    }

    @Bean
    public HttpRequest baseHttpRequest() throws URISyntaxException, IOException {
        BrokerConfig brokerConfig = brokerConfig();
        String subdomain = brokerConfig.getTenantSubdomain();
        String port = brokerConfig.getBootstrapPort();
        String bootstrapEndpoint = String.format("https://%s.broker-tenant.example%s/api/broker/bootstrap", subdomain, port);
        log.debug("bootstrap endpoint: {}", bootstrapEndpoint);
        // The token is fetched once, when this bean is created, and fixed into the template
        // request under both auth headers.
        String authToken = authTokenProvider().getAuthToken();
        // Every request built from this template times out after 20 seconds.
        return HttpRequest.newBuilder(new URI(bootstrapEndpoint))
                .header("Authorization", authToken)
                .header("X-Taldenex-Broker-Auth", authToken)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(20L))
                .build();
    }

    @Bean
    public HttpClient httpClient() throws IOException {
        // Redirects are never followed, so a 3xx response reaches the caller as it is; connecting
        // gives up after 5 seconds.
        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5L))
                .followRedirects(HttpClient.Redirect.NEVER);
        // A proxy is set up only when the config holds proxy options.
        brokerConfig().getHttpProxyOptions().ifPresent(proxy -> configHttpClientProxy(clientBuilder, proxy));
        return clientBuilder.build();
    }

    private void configHttpClientProxy(HttpClient.Builder clientBuilder, HttpProxyOptions proxy) {
        // createUnresolved leaves the proxy hostname unresolved here; it is looked up when a
        // connection is made.
        clientBuilder.proxy(ProxySelector.of(InetSocketAddress.createUnresolved(proxy.getHost(), proxy.getPort())));
        String username = proxy.getAuthorizationUsername();
        String password = proxy.getAuthorizationPassword();
        // The authenticator is installed if either the username or the password is set; a null
        // password becomes an empty char array.
        if (Objects.nonNull(username) || Objects.nonNull(password)) {
            Authenticator authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray());
                }
            };
            clientBuilder.authenticator(authenticator);
            // allow Basic auth when tunneling through the proxy
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
    }

    @Bean
    public LocalScriptResolver localScriptResolver() {
        return LocalScriptResolver.create();
    }

    @Bean
    public PermissionScriptRetriever scriptRetriever() throws IOException {
        // The retriever and ErrorLogSender share the single HttpClient, with its proxy and
        // timeouts.
        return PermissionScriptRetriever.create(httpClient());
    }

    @Bean
    public AnyScriptResolver anyScriptResolver() throws IOException {
        // The ANY and VERSION_NUMBER resolvers use the same cache directory and the same
        // retriever.
        return AnyScriptResolver.create(cachePath(), scriptRetriever());
    }

    @Bean
    public NumberScriptResolver numberScriptResolver() throws IOException {
        return NumberScriptResolver.create(cachePath(), scriptRetriever());
    }

    @Bean
    public ActionCommandRetriever commandRetriever() throws IOException {
        // ActionCommandRetriever picks a resolver by VersionType: LOCAL, ANY or VERSION_NUMBER
        // each map to their own resolver.
        Map<VersionType, ScriptResolver> scriptResolvers = new HashMap<>(3);
        scriptResolvers.put(VersionType.LOCAL, localScriptResolver());
        scriptResolvers.put(VersionType.ANY, anyScriptResolver());
        scriptResolvers.put(VersionType.VERSION_NUMBER, numberScriptResolver());
        return ActionCommandRetriever.create(supportedResourceTypes(), scriptResolvers);
    }

    @Bean
    public CommandExecutor commandExecutor() throws IOException {
        // CommandExecutor is built after commandRetriever, which makes it depend on the validated
        // cache path and the parsed resource types.
        return CommandExecutor.create(brokerConfig(), commandRetriever());
    }

    @Bean
    public ErrorLogSender errorLogSender() throws IOException {
        return ErrorLogSender.create(httpClient());
    }

    @Bean
    public AuthenticationTokenProvider authTokenProvider() throws IOException {
        // baseHttpRequest calls this provider when it is created, so this provider and the command
        // executor are built first.
        return AuthenticationTokenProvider.create(brokerConfig(), commandExecutor());
    }

    @Bean
    public BrokerNameProvider nameProvider() throws IOException {
        return BrokerNameProvider.create(brokerConfig(), commandExecutor());
    }

    @Bean
    public ResourcesProvider resourcesProvider() throws IOException {
        return ResourcesProvider.create(brokerConfig(), commandExecutor(), jsonObjectMapper());
    }

    @Bean
    public InUseClientManager inUseManager() {
        // The connection manager is given the same signaler, so both see the same shutdown state.
        return InUseClientManager.create(shutdownSignaler());
    }

    @Bean
    public BrokerRequestTracker requestTracker() {
        return BrokerRequestTracker.create();
    }

    @Bean
    public BrokerProperties brokerProperties() {
        return new BrokerProperties("broker.properties");
    }

    @Bean
    public BrokerBootstrapper bootstrapper() throws NoSuchAlgorithmException, URISyntaxException, IOException {
        BrokerBootstrapper.BrokerBootstrapperBuilder bootstrapBuilder = BrokerBootstrapper.builder()
                .brokerProperties(brokerProperties())
                .httpClient(httpClient())
                .baseHttpRequest(baseHttpRequest())
                .randomGenerator(randomGenerator())
                .objectMapper(jsonObjectMapper())
                .supportedResourceTypes(supportedResourceTypes())
                .commandExecutor(commandExecutor())
                .nameProvider(nameProvider())
                .resourcesProvider(resourcesProvider())
                .requestTracker(requestTracker())
                .executorService(scheduledExecutor())
                .inUseManager(inUseManager())
                .errorLogSender(errorLogSender());
        // As in httpClient, proxy options are passed to the bootstrapper only when they are
        // configured.
        brokerConfig().getHttpProxyOptions().ifPresent(bootstrapBuilder::httpProxyOptions);
        return bootstrapBuilder.build();
    }

    @Bean
    public MqttConnectionManager mqttConnectionManager() throws NoSuchAlgorithmException, URISyntaxException, IOException {
        // The scheduler and in-use manager here are the same instances given to the bootstrapper.
        return MqttConnectionManager.builder()
                .bootstrapper(bootstrapper())
                .inUseManager(inUseManager())
                .scheduler(scheduledExecutor())
                .shutdownSignaler(shutdownSignaler())
                .build();
    }

    @Bean
    public Mqtt5ClientOptions.LifecycleEvents lifecycleEvents() throws NoSuchAlgorithmException, URISyntaxException, IOException {
        // The lifecycle events wrap the shared connection manager, so MQTT client events reach the
        // manager that BrokerStartup uses.
        return BrokerLifecycleEvents.create(mqttConnectionManager());
    }

    @Bean
    public BrokerStartup brokerStartup() throws NoSuchAlgorithmException, URISyntaxException, IOException {
        return BrokerStartup.builder()
                .connectionManager(mqttConnectionManager())
                .lifecycleEvents(lifecycleEvents())
                .scheduler(scheduledExecutor())
                .requestTracker(requestTracker())
                .build();
    }

    @Bean
    public BrokerShutdown brokerShutdown() throws NoSuchAlgorithmException, URISyntaxException, IOException {
        // Shutdown holds the same connection manager instance as startup, so stopping acts on the
        // connection that startup opened.
        return BrokerShutdown.create(mqttConnectionManager());
    }

    @Bean
    public BrokerRunner brokerRunner() throws NoSuchAlgorithmException, URISyntaxException, IOException {
        // The runner gets startup, shutdown and the one-count latch; all three are singletons
        // shared with the rest of the graph.
        return BrokerRunner.create(brokerStartup(), brokerShutdown(), shutdownLatch());
    }

}

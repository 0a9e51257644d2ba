package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BootstrapRequest;
import com.taldenex.broker.model.BrokerMqttClient;
import com.taldenex.broker.model.BrokerProperties;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.EncryptedPayload;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.MqttConnectionInfo;
import com.taldenex.broker.model.Resource;
import com.taldenex.broker.model.SupportedResourceTypes;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Builder;
import lombok.NonNull;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.crt.http.HttpProxyOptions;
import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;
import software.amazon.awssdk.crt.mqtt5.QOS;
import software.amazon.awssdk.crt.mqtt5.packets.ConnectPacket;
import software.amazon.awssdk.crt.mqtt5.packets.SubAckPacket;
import software.amazon.awssdk.crt.mqtt5.packets.SubscribePacket;
import software.amazon.awssdk.iot.AwsIotMqtt5ClientBuilder;

public class BrokerBootstrapper {

    private static final Logger log = LoggerFactory.getLogger(BrokerBootstrapper.class);

    @NonNull
    private final BrokerProperties brokerProperties;
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    private final HttpRequest baseHttpRequest;
    @NonNull
    private final SecureRandom randomGenerator;
    @NonNull
    private final ObjectMapper objectMapper;
    @NonNull
    private final SupportedResourceTypes supportedResourceTypes;
    @NonNull
    private final CommandExecutor commandExecutor;
    @NonNull
    private final BrokerNameProvider nameProvider;
    @NonNull
    private final ResourcesProvider resourcesProvider;
    @NonNull
    private final InUseClientManager inUseManager;
    @NonNull
    private final BrokerRequestTracker requestTracker;
    @NonNull
    private final ExecutorService executorService;
    @NonNull
    private final ErrorLogSender errorLogSender;
    private final HttpProxyOptions httpProxyOptions;

    private final Base64.Encoder b64Encoder = Base64.getEncoder();
    private final Base64.Decoder b64Decoder = Base64.getDecoder();

    public BrokerMqttClient bootstrap(Mqtt5ClientOptions.LifecycleEvents lifecycleEvents) throws Exception {
        MessageSecurer messageSecurer = MessageSecurer.create(randomGenerator);

        log.info("Retrieving MQTT connection information");
        MqttConnectionInfo connectionInfo = bootstrap(messageSecurer);
        log.info("MQTT connection information : {}", connectionInfo);

        Mqtt5Client mqttClient = createMqtt5Client(connectionInfo, messageSecurer, lifecycleEvents);
        mqttClient.start();
        subscribeToRequestTopic(connectionInfo, mqttClient);

        return new BrokerMqttClient(mqttClient, connectionInfo);
    }

    private MqttConnectionInfo bootstrap(MessageSecurer messageSecurer)
            throws IOException, InterruptedException, GeneralSecurityException {
        String name = nameProvider.getBrokerName();
        List<Resource> resources = resourcesProvider.getResources();
        Map<String, Map<String, String>> permissions = supportedResourceTypes.toBootstrapPermissions();
        BootstrapRequest request = BootstrapRequest.builder()
                .brokerName(name)
                .version(brokerProperties.getVersion())
                .sharedKey(messageSecurer.getB64SecretKey())
                .resources(resources)
                .permissions(permissions)
                .build();

        String requestBody = objectMapper.writeValueAsString(request);
        HttpRequest httpRequest = HttpRequest.newBuilder(baseHttpRequest, (headerName, headerValue) -> true)
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();
        HttpResponse<String> response = sendBootstrapRequest(httpRequest);
        int httpStatus = response.statusCode();
        String responseBody = response.body();

        if (httpStatus != 200) {
            String message = String.format(
                    "Error calling bootstrap endpoint. HTTP status code: %d, Request body: %s, Response body: %s",
                    httpStatus, requestBody, responseBody);
            throw new BrokerRuntimeException(message, BrokerStatus.FAIL, ErrorReason.BOOTSTRAP);
        }

        EncryptedPayload encryptedPayload = objectMapper.readValue(responseBody, EncryptedPayload.class);
        String cipherText = encryptedPayload.getCipherText();
        String plainText = messageSecurer.decrypt(cipherText);

        return objectMapper.readValue(plainText, MqttConnectionInfo.class);
    }

    private HttpResponse<String> sendBootstrapRequest(HttpRequest httpRequest) throws IOException, InterruptedException {
        HttpResponse<String> response = null;
        int attempts = 0;
        while (Objects.isNull(response)) {
            try {
                attempts++;
                response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            } catch (HttpTimeoutException e) {
                if (attempts > 2) {
                    throw new BrokerRuntimeException("Calling bootstrap endpoint timed out for 3 attempts.", BrokerStatus.FAIL, ErrorReason.BOOTSTRAP, e);
                }
            }
        }
        return response;
    }

    private Mqtt5Client createMqtt5Client(MqttConnectionInfo connectionInfo, MessageSecurer messageSecurer,
                                          Mqtt5ClientOptions.LifecycleEvents lifecycleEvents)
            throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {

        AwsIotMqtt5ClientBuilder.MqttConnectCustomAuthConfig customAuthConfig = createMqttConnectCustomAuthConfig(connectionInfo);
        try (AwsIotMqtt5ClientBuilder builder = AwsIotMqtt5ClientBuilder.newDirectMqttBuilderWithCustomAuth(connectionInfo.getMqttEndpoint(), customAuthConfig)) {
            ConnectPacket.ConnectPacketBuilder connectProperties = createConnectPacketBuilder(connectionInfo);
            builder.withConnectProperties(connectProperties);
            builder.withPingTimeoutMs(connectionInfo.getMqttPingTimeoutMillis());
            builder.withSessionBehavior(Mqtt5ClientOptions.ClientSessionBehavior.REJOIN_POST_SUCCESS);
            builder.withLifeCycleEvents(lifecycleEvents);
            if (Objects.nonNull(httpProxyOptions)) {
                builder.withHttpProxyOptions(httpProxyOptions);
            }
            MqttMessageHandler messageHandler = createMqttMessageHandler(connectionInfo, messageSecurer);
            builder.withPublishEvents(messageHandler);

            return builder.build();
        }
    }

    private AwsIotMqtt5ClientBuilder.MqttConnectCustomAuthConfig createMqttConnectCustomAuthConfig(MqttConnectionInfo connectionInfo)
            throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        AuthorizerToken authToken = createAuthorizerToken(connectionInfo);
        return createMqttConnectCustomAuthConfig(connectionInfo, authToken);
    }

    private AuthorizerToken createAuthorizerToken(MqttConnectionInfo connectionInfo)
            throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        String tokenValue = createRandomAuthToken();
        PrivateKey signingKey = getSigningKey(connectionInfo);
        String tokenSignature = signAuthToken(tokenValue, signingKey);

        return new AuthorizerToken(connectionInfo.getAuthTokenKeyName(), tokenValue, tokenSignature);
    }

    private String createRandomAuthToken() {
        byte[] randomBytes = new byte[32];
        randomGenerator.nextBytes(randomBytes);
        return new String(b64Encoder.encode(randomBytes), StandardCharsets.UTF_8);
    }

    @SneakyThrows
    private PrivateKey getSigningKey(MqttConnectionInfo connectionInfo) {
        String signingKey = connectionInfo.getAuthTokenSigningKey();
        String pemSigningKey = signingKey.replaceAll("-----.+KEY-----", "").replaceAll("\\s+", "");
        byte[] rawPkcs8Key = b64Decoder.decode(pemSigningKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(rawPkcs8Key);

        return keyFactory.generatePrivate(keySpec);
    }

    private String signAuthToken(String authToken, PrivateKey signingKey)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] tokenBytes = authToken.getBytes(StandardCharsets.UTF_8);
        String signAlgorithm = "SHA256with" + signingKey.getAlgorithm();
        Signature signer = Signature.getInstance(signAlgorithm);
        signer.initSign(signingKey);
        signer.update(tokenBytes);

        byte[] signatureBytes = signer.sign();

        return new String(b64Encoder.encode(signatureBytes), StandardCharsets.UTF_8);
    }

    private AwsIotMqtt5ClientBuilder.MqttConnectCustomAuthConfig createMqttConnectCustomAuthConfig(MqttConnectionInfo connectionInfo,
                                                                                                   AuthorizerToken authToken) {
        AwsIotMqtt5ClientBuilder.MqttConnectCustomAuthConfig customAuthConfig = new AwsIotMqtt5ClientBuilder.MqttConnectCustomAuthConfig();
        customAuthConfig.username = connectionInfo.getUsername();
        customAuthConfig.password = connectionInfo.getPassword().getBytes(StandardCharsets.UTF_8);
        customAuthConfig.tokenKeyName = URLEncoder.encode(authToken.tokenKeyName, StandardCharsets.UTF_8);
        customAuthConfig.tokenValue = URLEncoder.encode(authToken.tokenValue, StandardCharsets.UTF_8);
        customAuthConfig.tokenSignature = URLEncoder.encode(authToken.tokenSignature, StandardCharsets.UTF_8);

        return customAuthConfig;
    }

    private ConnectPacket.ConnectPacketBuilder createConnectPacketBuilder(MqttConnectionInfo connectionInfo) {
        return new ConnectPacket.ConnectPacketBuilder()
                .withClientId(connectionInfo.getClientId())
                .withSessionExpiryIntervalSeconds(connectionInfo.getMqttDisconnectSeconds())
                .withKeepAliveIntervalSeconds(connectionInfo.getMqttKeepAliveSeconds());
    }

    private MqttMessageHandler createMqttMessageHandler(MqttConnectionInfo connectionInfo, MessageSecurer messageSecurer) {
        MessageSecurer credentialSecurer = MessageSecurer.create(randomGenerator, connectionInfo.getPayloadPlaintextKey());

        return MqttMessageHandler.builder()
                .connectionInfo(connectionInfo)
                .messageSecurer(messageSecurer)
                .objectMapper(objectMapper)
                .credentialSecurer(credentialSecurer)
                .commandExecutor(commandExecutor)
                .inUseManager(inUseManager)
                .requestTracker(requestTracker)
                .executorService(executorService)
                .errorLogSender(errorLogSender)
                .build();
    }

    private void subscribeToRequestTopic(MqttConnectionInfo connectionInfo, Mqtt5Client mqttClient)
            throws InterruptedException, ExecutionException, TimeoutException {
        String topic = connectionInfo.getRequestTopic();
        long timeout = connectionInfo.getMqttSubscribeTimeoutSeconds();

        try {
            SubscribePacket.SubscribePacketBuilder subscribeBuilder = new SubscribePacket.SubscribePacketBuilder();
            subscribeBuilder.withSubscription(topic, QOS.AT_LEAST_ONCE);
            SubAckPacket ackPacket = mqttClient.subscribe(subscribeBuilder.build()).get(timeout, TimeUnit.SECONDS);
            SubAckPacket.SubAckReasonCode ackReasonCode = ackPacket.getReasonCodes().getFirst();

            if (ackReasonCode != SubAckPacket.SubAckReasonCode.GRANTED_QOS_1) {
                throw new BrokerRuntimeException("Subscribe to topic: " + topic + " failed. Reason code: " + ackReasonCode,
                        BrokerStatus.FAIL, ErrorReason.SUBSCRIBE_TOPIC);
            }

            log.info("Subscribed to topic: {}", topic);
        } catch (Exception e) {
            log.info("Failed to subscribe to topic: {}", topic);
            mqttClient.close();
            throw e;
        }
    }

    @Builder
    private BrokerBootstrapper(@NonNull BrokerProperties brokerProperties, @NonNull HttpClient httpClient, @NonNull HttpRequest baseHttpRequest,
                               @NonNull SecureRandom randomGenerator, @NonNull ObjectMapper objectMapper,
                               @NonNull SupportedResourceTypes supportedResourceTypes, @NonNull CommandExecutor commandExecutor,
                               @NonNull BrokerNameProvider nameProvider, @NonNull ResourcesProvider resourcesProvider,
                               @NonNull InUseClientManager inUseManager, @NonNull BrokerRequestTracker requestTracker,
                               @NonNull ExecutorService executorService, @NonNull ErrorLogSender errorLogSender,
                               HttpProxyOptions httpProxyOptions) {
        this.brokerProperties = brokerProperties;
        this.httpClient = httpClient;
        this.baseHttpRequest = baseHttpRequest;
        this.randomGenerator = randomGenerator;
        this.objectMapper = objectMapper;
        this.supportedResourceTypes = supportedResourceTypes;
        this.commandExecutor = commandExecutor;
        this.nameProvider = nameProvider;
        this.resourcesProvider = resourcesProvider;
        this.inUseManager = inUseManager;
        this.requestTracker = requestTracker;
        this.executorService = executorService;
        this.errorLogSender = errorLogSender;
        this.httpProxyOptions = httpProxyOptions;
    }

    private record AuthorizerToken(String tokenKeyName, String tokenValue, String tokenSignature) {
    }
}

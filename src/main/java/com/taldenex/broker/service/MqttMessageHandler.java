/*
 * Receives encrypted MQTT broker requests, runs the requested permission action on a worker thread
 * and publishes an encrypted response to the configured respond topic. A message moves from
 * onMessageReceived through payload decryption and parsing and a duplicate check. It then goes to
 * the executor for an expiry check, command execution and response building. Failures in the
 * expiry check and in execution become error responses, so the sender still gets a reply. A
 * per-client in-use count is incremented on receipt and decremented once the message is dropped as
 * a duplicate, fails to decode, or finishes on the worker.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerRequest;
import com.taldenex.broker.model.BrokerResponse;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.EncryptedPayload;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.ExecutionResult;
import com.taldenex.broker.model.MqttConnectionInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import lombok.Builder;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;
import software.amazon.awssdk.crt.mqtt5.PublishReturn;
import software.amazon.awssdk.crt.mqtt5.QOS;
import software.amazon.awssdk.crt.mqtt5.packets.PublishPacket;

/**
 * Consumes an MQTT broker request and dispatches it for execution of the requested permission action
 * Creates a publish packet for the response message
 */
public class MqttMessageHandler implements Mqtt5ClientOptions.PublishEvents {
    private static final Logger log = LoggerFactory.getLogger(MqttMessageHandler.class);
    @NonNull
    private final ObjectMapper objectMapper;
    /**
     * Encrypts and decrypts whole request and response envelopes; the credential inside a success
     * response is encrypted separately by credentialSecurer.
     */
    @NonNull
    private final MessageSecurer messageSecurer;
    /**
     * Encrypts only the credential taken from command output, so a success response carries a
     * credential encrypted by this securer and then the whole response encrypted again by
     * messageSecurer.
     */
    @NonNull
    private final MessageSecurer credentialSecurer;
    @NonNull
    private final CommandExecutor commandExecutor;
    /**
     * Counts messages being handled per client; a false return from incrementInUseCount is read as
     * shutdown having started.
     */
    @NonNull
    private final InUseClientManager inUseManager;
    @NonNull
    private final ExecutorService executorService;
    /**
     * Records the start, execution and response of each request, and reports whether a request was
     * already completed so a repeated delivery can be skipped.
     */
    @NonNull
    private final BrokerRequestTracker requestTracker;
    @NonNull
    private final MqttConnectionInfo connectionInfo;
    @NonNull
    private final ErrorLogSender errorLogSender;

    /**
     * Handler for a received MQTT message. The request is ignored if shutdown is in progress or if it has already been processed.
     */
    @Override
    public void onMessageReceived(Mqtt5Client client, PublishReturn result) {
        PublishPacket publishPacket = result.getPublishPacket();
        // On a false return no work is accepted: the message is only logged, and the count is not
        // decremented on this path.
        boolean isShutdownInProgress = !inUseManager.incrementInUseCount(client);
        if (isShutdownInProgress) {
            log.info(
                    "Broker shutting down. Ignoring broker request sent to topic {} with payload {} after shutdown started",
                    publishPacket.getTopic(), new String(publishPacket.getPayload(), StandardCharsets.UTF_8));
        } else {
            processRequest(client, publishPacket);
        }
    }

    /**
     * Decodes the payload on the MQTT callback thread and hands execution to executorService; each
     * branch that ends the work here decrements the in-use count itself, while the submitted task
     * decrements in its finally block.
     */
    private void processRequest(Mqtt5Client client, PublishPacket publishPacket) {
        try {
            BrokerRequest request = getBrokerRequest(publishPacket.getPayload());
            log.info("broker request: {}", request);
            // A request the tracker has already completed, such as a second delivery of the same
            // message, is dropped without running its command again.
            if (requestTracker.isCompleted(request)) {
                log.info("Ignore duplicate processed request: {}", request);
                inUseManager.decrementInUseCount(client);
            } else {
                executorService.execute(() -> {
                    try {
                        // The expiry interval read from the incoming packet is passed along so the
                        // expiry check can compare it with the script's expected timeout.
                        processRequest(client, request, publishPacket.getMessageExpiryIntervalSeconds());
                    } catch (RuntimeException exception) {
                        // Exceptions that escape here, such as a failure to build or publish the
                        // response, are only logged and no response is sent for them.
                        log.error("Error responding to broker request: {}", request, exception);
                    } finally {
                        inUseManager.decrementInUseCount(client);
                    }
                });
            }
        } catch (IOException | GeneralSecurityException exception) {
            // Payloads that cannot be decoded, decrypted or parsed even down to a messageId get no
            // response; the raw payload is logged as UTF-8 text.
            var errorMessage = String.format(
                    "Error retrieving broker request sent to topic %s with payload %s",
                    publishPacket.getTopic(), new String(publishPacket.getPayload(), StandardCharsets.UTF_8));
            log.error(errorMessage, exception);
            inUseManager.decrementInUseCount(client);
        }
    }

    /**
     * The payload is JSON of an EncryptedPayload whose cipherText is decrypted with messageSecurer
     * into the JSON of the BrokerRequest, the inverse of createMqttResponse.
     */
    private BrokerRequest getBrokerRequest(byte[] payload) throws IOException, GeneralSecurityException {
        EncryptedPayload encryptedPayload = objectMapper.readValue(payload, EncryptedPayload.class);
        String cipherText = encryptedPayload.getCipherText();
        String plaintext = messageSecurer.decrypt(cipherText);
        return getBrokerRequest(plaintext);
    }

    /**
     * Falls back to a request holding only messageId when the plaintext is JSON that does not map
     * to BrokerRequest, so the caller can still answer under that id; text that is not JSON makes
     * readTree throw, and a missing messageId rethrows the first mapping exception.
     */
    private BrokerRequest getBrokerRequest(String messagePayload) throws JsonProcessingException {
        BrokerRequest request;
        try {
            // try first to return the broker request as normal
            request = objectMapper.readValue(messagePayload, BrokerRequest.class);
            // A JSON literal null maps to a null request; throwing here routes it into the
            // fallback, where readTree yields a node without messageId, so the error is rethrown.
            if (request == null)
                throw new JsonMappingException(null, "Broker request payload is null");
        } catch (JsonProcessingException e) {
            // if broker request fails try to get messageId from the payload
            // if this fails still, then this is returned as Message Processing exception
            JsonNode jsonNode = objectMapper.readTree(messagePayload);
            if (!jsonNode.has("messageId"))
                throw e;
            // asText turns a non-string messageId into text, e.g. the number 42 becomes "42".
            String messageId = jsonNode.get("messageId").asText();
            // having the messageId, return an empty broker request
            request = BrokerRequest.create(messageId);
        }
        return request;
    }

    /**
     * Tracker calls run in the order start, executed, responded; if building or publishing the
     * response throws, responded is never recorded and the exception reaches the worker's catch.
     */
    private void processRequest(Mqtt5Client client, BrokerRequest request, long messageExpiry) {
        requestTracker.start(request, messageExpiry);
        BrokerResponse response = processRequest(request, messageExpiry);
        requestTracker.executed(request);
        PublishPacket mqttMessage = createMqttResponse(response);
        client.publish(mqttMessage);
        requestTracker.responded(request);
        log.info("broker response: {}", response);
    }

    /**
     * Converts every exception from the expiry check and execution into a response:
     * BrokerRuntimeException keeps its own status, reason and message, and anything else becomes
     * FAIL with COMMAND_EXECUTION.
     */
    private BrokerResponse processRequest(BrokerRequest request, long messageExpiry) {
        BrokerResponse response;
        try {
            verifyNotExpiredRequest(request, messageExpiry);
            response = execute(request);
        } catch (BrokerRuntimeException brokerRuntimeException) {
            response = createErrorResponse(request, brokerRuntimeException);
        } catch (Exception exception) {
            // a catch all so that NO request is left unresponded
            String errorDetail = String.format(
                    "Unexpected command execution failure for broker request: %s. Reason: %s",
                    request, exception.getMessage());
            log.error(errorDetail, exception);
            response = createErrorResponse(request, BrokerStatus.FAIL, ErrorReason.COMMAND_EXECUTION, errorDetail);
        }
        return response;
    }

    /**
     * Rejects a request unless the expected script timeout leaves more than one second before
     * expiry: with an expiry of 30 seconds, a timeout of 29 is rejected (29 >= 29) and a timeout
     * of 28 runs.
     */
    private void verifyNotExpiredRequest(BrokerRequest request, long messageExpiry) {
        int commandTimeout = request.getExpectedScriptTimeoutSeconds();
        if (commandTimeout >= (messageExpiry - 1)) {
            String errorDetail = String.format(
                    "Requested action not executed because request expires in %d seconds, but the action is "
                            + "expected to take %d seconds to complete.",
                    messageExpiry, commandTimeout);
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.MESSAGE_EXPIRED);
        }
    }

    /**
     * A failed result becomes a thrown BrokerRuntimeException that processRequest turns into an
     * error response; for a successful result the standard output is used as the credential.
     */
    private BrokerResponse execute(BrokerRequest request) {
        var result = commandExecutor.executeRequest(request);
        if (!result.isSuccess()) {
            throw handleAndCreateExecuteFailException(result, request);
        }
        return createExecuteSuccessResponse(result, request);
    }

    private BrokerRuntimeException handleAndCreateExecuteFailException(
            ExecutionResult result,
            BrokerRequest request
    ) {
        String standardOut = result.stdOut();
        String errorOutput = result.stdErr();
        String logMessage = String.format(
                "Command execution failed for broker request: %s.\n  Standard out: \n%s\n  Standard error: \n%s",
                request, standardOut, errorOutput);
        log.error(logMessage); // can print full command output to broker log
        // if std err blank, use std out here
        if (Objects.isNull(errorOutput) || errorOutput.isBlank()) {
            errorOutput = standardOut;
        }
        // When the request names an error log URL, the error text is sent there; only a send
        // reported as successful makes the detail point to that URL instead of carrying the
        // output.
        String errorLogUrl = request.getErrorLogUrl();
        boolean remoteErrorLogSent = false;
        if (Objects.nonNull(errorLogUrl)) {
            remoteErrorLogSent = errorLogSender.send(errorLogUrl, errorOutput); // can send std err to remote log
        }
        // build an error message that is informational and not too long
        String errorDetail;
        if (remoteErrorLogSent) {
            errorDetail = String.format(
                    "Command execution failed for broker request: %s. standard error output sent to %s",
                    request, errorLogUrl);
        } else {
            // Without a remote log only the first 200 characters go into the response: a
            // 500-character output is cut to characters 0 to 199, and output of 200 or fewer is
            // kept whole.
            int length = errorOutput.length();
            String truncatedErrorOut = (length <= 200) ? errorOutput : errorOutput.substring(0, 200);
            errorDetail = String.format(
                    "Command execution failed for broker request: %s. Truncated standard error output: \n%s.\n"
                            + "Check broker for complete standard error output.", request, truncatedErrorOut);
        }
        return new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.COMMAND_EXECUTION);
    }

    /**
     * The credential is encrypted before the size check, so the limit applies to the encrypted
     * UTF-8 bytes rather than to the raw output.
     */
    private BrokerResponse createExecuteSuccessResponse(ExecutionResult result, BrokerRequest request) {
        String credential = result.stdOut();
        String encryptedCredential = encryptCredential(credential);
        checkCredentialSize(encryptedCredential.getBytes(StandardCharsets.UTF_8));
        return BrokerResponse.builder()
                .messageId(request.getMessageId())
                .clientId(connectionInfo.getClientId())
                .action(request.getPermissionAction())
                .status(BrokerStatus.SUCCESS)
                .credential(encryptedCredential)
                .build();
    }

    private void checkCredentialSize(byte[] credential) {
        // The limit is configured in kilobytes: a setting of 4 gives 4096 bytes, so 4096 passes
        // and 4097 is rejected.
        var maxCredentialSizeBytes = connectionInfo.getMaxCredentialSizeKB() * 1024;
        if (credential.length > maxCredentialSizeBytes) {
            var errorDetail = String.format(
                    "Command executed successfully, but resulting credential (size: %d bytes) to return exceeds the max "
                            + "allowable credential size: %d bytes", credential.length, maxCredentialSizeBytes);
            // SUCCESS_WITH_ERROR records that the command ran even though no credential is
            // returned.
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.SUCCESS_WITH_ERROR, ErrorReason.CREDENTIAL);
        }
    }

    private String encryptCredential(String credential) {
        try {
            // An encryption failure is also reported as SUCCESS_WITH_ERROR, because the command
            // has already run by this point.
            return credentialSecurer.encrypt(credential);
        } catch (GeneralSecurityException e) {
            String errorDetail = "Command executed successfully, but failed to encrypt resulting credential.";
            throw new BrokerRuntimeException(
                    errorDetail,
                    BrokerStatus.SUCCESS_WITH_ERROR,
                    ErrorReason.CREDENTIAL
            );
        }
    }

    /**
     * Copies status, reason and message from the exception, so errors raised deeper, such as
     * message expiry or credential size, keep their own classification.
     */
    private BrokerResponse createErrorResponse(BrokerRequest request, BrokerRuntimeException exception) {
        return createErrorResponse(
                request, exception.getStatus(), exception.getReason(), exception.getMessage());
    }

    /**
     * Error responses carry no credential; messageId and action come from the request, which may
     * be a messageId-only request from the parsing fallback.
     */
    private BrokerResponse createErrorResponse(
            BrokerRequest request, BrokerStatus status, ErrorReason reason, String detail) {
        return BrokerResponse.builder()
                .messageId(request.getMessageId())
                .clientId(connectionInfo.getClientId())
                .action(request.getPermissionAction())
                .status(status)
                .errorReason(reason)
                .errorDetail(detail)
                .build();
    }

    /**
     * Mirrors getBrokerRequest: the response is serialized to JSON, encrypted with messageSecurer,
     * wrapped in an EncryptedPayload and serialized again as the packet body, then published with
     * at-least-once QoS to the respond topic.
     */
    private PublishPacket createMqttResponse(BrokerResponse response) {
        try {
            String plaintext = objectMapper.writeValueAsString(response);
            String cipherText = messageSecurer.encrypt(plaintext);
            var encryptedPayload = EncryptedPayload.create(cipherText);
            byte[] encryptedPayloadAsBytes = objectMapper.writeValueAsBytes(encryptedPayload);
            var publishBuilder = new PublishPacket.PublishPacketBuilder()
                    .withTopic(connectionInfo.getRespondTopic())
                    .withPayload(encryptedPayloadAsBytes)
                    .withQOS(QOS.AT_LEAST_ONCE);
            return publishBuilder.build();
        } catch (JsonProcessingException | GeneralSecurityException exception) {
            // This failure is thrown rather than answered, so nothing is published for the
            // request.
            String errorDetail = String.format("Error creating publish packet from response: %s.", response);
            log.error(errorDetail, exception);
            throw new BrokerRuntimeException(
                    errorDetail, BrokerStatus.SUCCESS_WITH_ERROR, ErrorReason.RESPONSE_CREATION, exception);
        }
    }

    @Builder
    MqttMessageHandler(
            @NonNull ObjectMapper objectMapper,
            @NonNull MessageSecurer messageSecurer,
            @NonNull MessageSecurer credentialSecurer,
            @NonNull CommandExecutor commandExecutor,
            @NonNull InUseClientManager inUseManager,
            @NonNull ExecutorService executorService,
            @NonNull BrokerRequestTracker requestTracker,
            @NonNull MqttConnectionInfo connectionInfo,
            @NonNull ErrorLogSender errorLogSender) {
        this.objectMapper = objectMapper;
        this.messageSecurer = messageSecurer;
        this.credentialSecurer = credentialSecurer;
        this.commandExecutor = commandExecutor;
        this.inUseManager = inUseManager;
        this.executorService = executorService;
        this.requestTracker = requestTracker;
        this.connectionInfo = connectionInfo;
        this.errorLogSender = errorLogSender;
    }
}

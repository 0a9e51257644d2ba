/*
 * Keeps an MQTT5 broker connection going by bootstrapping a client, then scheduling its
 * replacement one rotation overlap before its planned disconnect, and its closing at that
 * disconnect time. connect records both scheduled tasks in two maps keyed by client. replace opens
 * a successor through retryConnect before unsubscribing the old client. disconnect closes a client
 * once its in-use count reaches zero or a wait limit runs out. reconnect and
 * rebootstrapAfterServerDisconnect remove and cancel a client's entries, close it, and use its
 * disconnect timing to decide whether to open another. shutdown raises the shutdown flag first,
 * which stops the retry loop and both schedule methods, then cancels and closes what remains.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerMqttClient;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.MqttConnectionInfo;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;
import software.amazon.awssdk.crt.mqtt5.packets.DisconnectPacket;
import software.amazon.awssdk.crt.mqtt5.packets.UnsubAckPacket;
import software.amazon.awssdk.crt.mqtt5.packets.UnsubscribePacket;

/**
 * Instances come only from the Lombok builder, since the all-args constructor is private; the
 * initialized maps are left out of it, and the four collaborators are null-checked.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MqttConnectionManager {
  private static final Logger log = LoggerFactory.getLogger(MqttConnectionManager.class);

  /**
   * One NORMAL_DISCONNECTION packet, shared by every stop call in close.
   */
  private static final DisconnectPacket DISCONNECT_PACKET =
      new DisconnectPacket.DisconnectPacketBuilder()
          .withReasonCode(DisconnectPacket.DisconnectReasonCode.NORMAL_DISCONNECTION)
          .build();

  /**
   * A client has an entry here only while its rotation is still pending; replace, reconnect,
   * rebootstrapAfterServerDisconnect and shutdown each remove or check it.
   */
  private final Map<Mqtt5Client, ScheduledFuture<?>> scheduledReplacements =
      new ConcurrentHashMap<>(2);
  /**
   * Per client, the pending disconnect task with its due instant and overlap, read to judge how
   * near the client is to its disconnect.
   */
  private final Map<Mqtt5Client, ClientDisconnect> clientDisconnects = new ConcurrentHashMap<>(2);

  private final @NonNull ShutdownSignaler shutdownSignaler;
  private final @NonNull BrokerBootstrapper bootstrapper;
  private final @NonNull InUseClientManager inUseManager;
  private final @NonNull ScheduledExecutorService scheduler;

  /**
   * Cancels both pending tasks and closes the client, but opens a new one only if a replacement
   * was still pending and shutdown has not begun.
   */
  public void reconnect(Mqtt5Client client, Mqtt5ClientOptions.LifecycleEvents lifecycleEvents) {
    Optional<ClientDisconnect> clientDisconnect =
        Optional.ofNullable(clientDisconnects.remove(client));
    clientDisconnect.ifPresent(disconnect -> disconnect.scheduledDisconnect.cancel(true));
    Optional<? extends ScheduledFuture<?>> scheduledReplace =
        Optional.ofNullable(scheduledReplacements.remove(client));
    scheduledReplace.ifPresent(scheduled -> scheduled.cancel(true));
    close(client);
    if (scheduledReplace.isPresent() && shutdownSignaler.isNotShuttingDown()) {
      // True when fewer than overlap minus 5 seconds remain before the disconnect, or when there
      // is no disconnect record; e.g. overlap 300 and disconnect due in 200 s gives now+295 after
      // due, so true.
      boolean inNoReplaceWindow =
          clientDisconnect
              .map(
                  disconnect ->
                      Instant.now()
                          .plusSeconds(disconnect.overlap() - 5)
                          .isAfter(disconnect.disconnectDate))
              .orElse(true);
      // Outside the window a new client is opened; inside it, one is opened only when no other
      // client still has a pending replacement.
      if (!inNoReplaceWindow || scheduledReplacements.isEmpty()) {
        retryConnect(lifecycleEvents);
      }
    }
  }

  /**
   * Polls the in-use count every 5 seconds and closes after at most 12 waits (about 60 s) even if
   * requests remain. An interrupt only ends the current sleep.
   */
  private void close(Mqtt5Client client) {
    boolean connected = true;
    int attempts = 0;
    while (connected) {
      int count = inUseManager.getCount(client);
      if (count == 0 || attempts >= 12) {
        log.debug("Disconnecting and closing client: {}", client);
        // stop is sent only to a connected client, but close always runs.
        if (client.getIsConnected()) {
          client.stop(DISCONNECT_PACKET);
        }
        client.close();
        connected = false;
      } else {
        try {
          log.info(
              "Unable to close mqtt client: {}. Waiting for {} outstanding broker requests to complete. Attempt: {}",
              client,
              count,
              ++attempts);
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
          // Keep waiting until the attempts run out.
        }
      }
    }
    // Runs only after close, so the count is dropped once the client can no longer serve requests.
    inUseManager.remove(client);
  }

  /**
   * Loops until a connect succeeds or shutdown starts, so the caller's thread can block here for a
   * long time.
   */
  public void retryConnect(Mqtt5ClientOptions.LifecycleEvents lifecycleEvents) {
    boolean success = false;
    int failCount = 0;
    while (!success && shutdownSignaler.isNotShuttingDown()) {
      // failCount 0 gives -1 and no wait; 1 waits 1 s, 2 waits 2 s, 3 waits 4 s; from 12 failures
      // on the shift is 11, so 2048 s, capped at 1800 s.
      int backoff = Math.min(12, failCount) - 1;
      try {
        if (backoff >= 0) {
          long waitSeconds = Math.min(1800, 1 << backoff);
          Thread.sleep(waitSeconds * 1000);
        }
        connect(lifecycleEvents);
        success = true;
      } catch (Exception exception) {
        log.error("Broker bootstrap failed.", exception);
        failCount++;
      }
    }
    // Reached only when shutdown stopped the loop, including a shutdown that began before any
    // attempt.
    if (!success) {
      String errorMessage =
          "Unable to connect to AWS Iot MQTT broker. Taldenex access broker shutting down.";
      log.error(errorMessage);
      throw new BrokerRuntimeException(errorMessage, BrokerStatus.FAIL, ErrorReason.BOOTSTRAP);
    }
  }

  /**
   * The replacement is scheduled before the disconnect, and each schedule step is skipped once
   * shutdown has begun.
   */
  private void connect(Mqtt5ClientOptions.LifecycleEvents lifecycleEvents) throws Exception {
    BrokerMqttClient mqttClient = bootstrapper.bootstrap(lifecycleEvents);
    scheduleReplacement(mqttClient, lifecycleEvents);
    scheduleDisconnect(mqttClient);
  }

  private void scheduleReplacement(
      BrokerMqttClient brokerMqttClient, Mqtt5ClientOptions.LifecycleEvents lifecycleEvents) {
    if (shutdownSignaler.isNotShuttingDown()) {
      Mqtt5Client mqttClient = brokerMqttClient.client();
      MqttConnectionInfo connectionInfo = brokerMqttClient.connectionInfo();
      Runnable replaceTask = () -> replace(mqttClient, connectionInfo, lifecycleEvents);
      // e.g. 3600 s disconnect with 300 s overlap fires the replacement after 3300 s, leaving 300
      // s in which both clients are open.
      long delay =
          connectionInfo.getMqttDisconnectSeconds() - connectionInfo.getClientRotateOverlapSeconds();
      ScheduledFuture<?> scheduledReplacement =
          scheduler.schedule(replaceTask, delay, TimeUnit.SECONDS);
      scheduledReplacements.put(mqttClient, scheduledReplacement);
      // Registers the client with the in-use tracker, whose count close later waits on.
      inUseManager.add(mqttClient);
    }
  }

  private void replace(
      Mqtt5Client mqttClient,
      MqttConnectionInfo connectionInfo,
      Mqtt5ClientOptions.LifecycleEvents lifecycleEvents) {
    // A replacement cancelled with interrupt after it started does nothing.
    if (!Thread.currentThread().isInterrupted()) {
      log.info("Replacing MQTT client: {}", mqttClient);
      ScheduledFuture<?> scheduledReplace = scheduledReplacements.get(mqttClient);
      // A missing entry means reconnect, rebootstrapAfterServerDisconnect or shutdown has already
      // taken this client over.
      if (Objects.nonNull(scheduledReplace)) {
        retryConnect(lifecycleEvents);
        // The successor is connected and scheduled before the old client's topic is dropped;
        // retryConnect throws if shutdown interrupts it, and then the unsubscribe is skipped.
        scheduledReplacements.remove(mqttClient);
        unsubscribe(mqttClient, connectionInfo);
      }
    }
  }

  /**
   * Gives up after 5 attempts, each bounded by the subscribe timeout; the client is closed later
   * by its scheduled disconnect either way.
   */
  private void unsubscribe(Mqtt5Client mqttClient, MqttConnectionInfo connectionInfo) {
    boolean unsubscribed = false;
    int attempt = 0;
    while (!unsubscribed && attempt < 5) {
      unsubscribed =
          unsubscribe(
              mqttClient,
              connectionInfo.getRequestTopic(),
              connectionInfo.getMqttSubscribeTimeoutSeconds());
      attempt++;
    }
  }

  private boolean unsubscribe(
      Mqtt5Client mqttClient, String requestTopic, long unsubscribeTimeout) {
    boolean unsubscribed = false;
    try {
      UnsubscribePacket unsubscribePacket =
          new UnsubscribePacket.UnsubscribePacketBuilder().withSubscription(requestTopic).build();
      UnsubAckPacket unsubscribeAck =
          mqttClient.unsubscribe(unsubscribePacket).get(unsubscribeTimeout, TimeUnit.SECONDS);
      // Only the first reason code is checked, since a single topic is sent;
      // NO_SUBSCRIPTION_EXISTED also counts as success.
      UnsubAckPacket.UnsubAckReasonCode reasonCode =
          unsubscribeAck.getReasonCodes().getFirst();
      unsubscribed =
          reasonCode == UnsubAckPacket.UnsubAckReasonCode.SUCCESS
              || reasonCode == UnsubAckPacket.UnsubAckReasonCode.NO_SUBSCRIPTION_EXISTED;
    } catch (ExecutionException | InterruptedException | TimeoutException exception) {
      log.warn(String.format("Failed to unsubscribe to topic: %s", requestTopic), exception);
    }
    return unsubscribed;
  }

  private void scheduleDisconnect(BrokerMqttClient brokerMqttClient) {
    if (shutdownSignaler.isNotShuttingDown()) {
      Mqtt5Client mqttClient = brokerMqttClient.client();
      Runnable disconnectTask = () -> disconnect(mqttClient);
      MqttConnectionInfo connectionInfo = brokerMqttClient.connectionInfo();
      long delay = connectionInfo.getMqttDisconnectSeconds();
      // The due instant is fixed here so reconnect and rebootstrapAfterServerDisconnect can
      // measure how much time remains.
      Instant disconnectTime = Instant.now().plusSeconds(delay);
      ScheduledFuture<?> scheduledDisconnect =
          scheduler.schedule(disconnectTask, delay, TimeUnit.SECONDS);
      ClientDisconnect clientDisconnect =
          new ClientDisconnect(
              scheduledDisconnect, disconnectTime, connectionInfo.getClientRotateOverlapSeconds());
      clientDisconnects.put(mqttClient, clientDisconnect);
    }
  }

  private void disconnect(Mqtt5Client client) {
    log.info("Closing MQTT client: {}", client);
    // close blocks the scheduler thread for up to about 60 s while requests drain.
    close(client);
    clientDisconnects.remove(client);
  }

  /**
   * Signalling first makes any running retryConnect loop end and blocks new tasks from being
   * scheduled while the maps are emptied.
   */
  public void shutdown() {
    shutdownSignaler.signalShutdown();
    scheduledReplacements.forEach((key, value) -> value.cancel(true));
    scheduledReplacements.clear();
    // Each client that still has a disconnect record has that task cancelled and is closed,
    // waiting for its in-use count as close does.
    clientDisconnects.forEach(this::close);
    clientDisconnects.clear();
    scheduler.shutdown();
    inUseManager.removeAll();
  }

  private void close(Mqtt5Client client, ClientDisconnect clientDisconnect) {
    clientDisconnect.scheduledDisconnect.cancel(true);
    close(client);
  }

  /**
   * Unlike reconnect, this opens a new client even when no replacement was pending, unless the
   * client's rotation time has already been reached.
   */
  public void rebootstrapAfterServerDisconnect(
      Mqtt5Client client, Mqtt5ClientOptions.LifecycleEvents lifecycleEvents) {
    Optional<? extends ScheduledFuture<?>> scheduledReplace =
        Optional.ofNullable(scheduledReplacements.remove(client));
    scheduledReplace.ifPresent(scheduled -> scheduled.cancel(true));
    Optional<ClientDisconnect> clientDisconnect =
        Optional.ofNullable(clientDisconnects.remove(client));
    boolean reconnect = true;
    if (clientDisconnect.isPresent()) {
      ClientDisconnect disconnect = clientDisconnect.get();
      disconnect.scheduledDisconnect.cancel(true);
      // Reconnects only if more than overlap seconds remain before the disconnect; e.g. overlap
      // 300 and disconnect due in 200 s gives false. Without a record it reconnects.
      reconnect = disconnect.disconnectDate.isAfter(Instant.now().plusSeconds(disconnect.overlap));
    }
    close(client);
    if (reconnect) {
      retryConnect(lifecycleEvents);
    }
  }

  /**
   * Due instant and overlap seconds stored next to the cancellable disconnect task, so the timing
   * checks need no other lookup.
   */
  private record ClientDisconnect(
      ScheduledFuture<?> scheduledDisconnect, Instant disconnectDate, long overlap) {}
}

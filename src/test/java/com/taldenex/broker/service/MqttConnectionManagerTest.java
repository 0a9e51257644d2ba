package com.taldenex.broker.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerMqttClient;
import com.taldenex.broker.model.BrokerRequest;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.MqttConnectionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;
import software.amazon.awssdk.crt.mqtt5.packets.DisconnectPacket;
import software.amazon.awssdk.crt.mqtt5.packets.UnsubAckPacket;

/**
 * The bootstrapper and the clients are mocked; the scheduler records what is scheduled.
 */
class MqttConnectionManagerTest {
    private final BrokerBootstrapper bootstrapper = mock(BrokerBootstrapper.class);
    private final ScheduledExecutorService scheduler = mock(ScheduledExecutorService.class);
    private final ShutdownSignaler shutdownSignaler = ShutdownSignaler.create();
    private final InUseClientManager inUseManager = InUseClientManager.create(shutdownSignaler);
    private final Mqtt5ClientOptions.LifecycleEvents events = mock(Mqtt5ClientOptions.LifecycleEvents.class);
    private final MqttConnectionManager manager = MqttConnectionManager.builder()
            .bootstrapper(bootstrapper)
            .inUseManager(inUseManager)
            .scheduler(scheduler)
            .shutdownSignaler(shutdownSignaler)
            .build();
    private final List<Runnable> scheduled = new ArrayList<>();

    /**
     * Each bootstrap hands out the next client, connected, with the given timings.
     */
    private List<Mqtt5Client> clients(int count, long disconnectSeconds, long overlapSeconds) throws Exception {
        when(scheduler.schedule(any(Runnable.class), anyLong(), any())).thenAnswer(invocation -> {
            scheduled.add(invocation.getArgument(0));
            return mock(ScheduledFuture.class);
        });
        List<Mqtt5Client> clients = new ArrayList<>();
        List<BrokerMqttClient> bootstrapped = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Mqtt5Client client = mock(Mqtt5Client.class);
            when(client.getIsConnected()).thenReturn(true);
            MqttConnectionInfo info = new MqttConnectionInfo();
            info.setRequestTopic("request");
            info.setMqttDisconnectSeconds(disconnectSeconds);
            info.setClientRotateOverlapSeconds(overlapSeconds);
            bootstrapped.add(new BrokerMqttClient(client, info));
            clients.add(client);
        }
        when(bootstrapper.bootstrap(events)).thenReturn(bootstrapped.getFirst(),
                bootstrapped.subList(1, count).toArray(BrokerMqttClient[]::new));
        return clients;
    }

    @Test
    void clientIsReplacedOverlapSecondsBeforeItsDisconnect() throws Exception {
        List<Mqtt5Client> clients = clients(2, 3600, 300);
        UnsubAckPacket unsubAck = mock(UnsubAckPacket.class);
        when(unsubAck.getReasonCodes()).thenReturn(List.of(UnsubAckPacket.UnsubAckReasonCode.SUCCESS));
        when(clients.getFirst().unsubscribe(any())).thenReturn(CompletableFuture.completedFuture(unsubAck));

        manager.retryConnect(events);
        verify(scheduler).schedule(scheduled.get(0), 3300, TimeUnit.SECONDS);
        verify(scheduler).schedule(scheduled.get(1), 3600, TimeUnit.SECONDS);

        scheduled.get(0).run();
        InOrder order = inOrder(bootstrapper, clients.getFirst());
        order.verify(bootstrapper, times(2)).bootstrap(events);
        order.verify(clients.getFirst()).unsubscribe(any());
        verify(clients.getFirst(), never()).close();

        scheduled.get(1).run();
        verify(clients.getFirst()).stop(any(DisconnectPacket.class));
        verify(clients.getFirst()).close();
        verify(clients.get(1), never()).close();
    }

    @Test
    void reconnectOnlyForAClientStillAwaitingItsReplacement() throws Exception {
        List<Mqtt5Client> clients = clients(3, 100, 300);
        manager.retryConnect(events);
        manager.retryConnect(events);

        // Inside the no-replace window while the other client awaits its replacement: closed only.
        manager.reconnect(clients.getFirst(), events);
        verify(clients.getFirst()).close();
        verify(bootstrapper, times(2)).bootstrap(events);

        // The last client awaiting replacement is connected again.
        manager.reconnect(clients.get(1), events);
        verify(bootstrapper, times(3)).bootstrap(events);

        // A client already reconnected has no replacement pending and is not connected again.
        manager.reconnect(clients.get(1), events);
        verify(bootstrapper, times(3)).bootstrap(events);
    }

    @Test
    void serverDisconnectRebootstrapsOnlyWhenTheDisconnectWasMoreThanOverlapAway() throws Exception {
        List<Mqtt5Client> farClients = clients(2, 3600, 300);
        manager.retryConnect(events);
        manager.rebootstrapAfterServerDisconnect(farClients.getFirst(), events);
        verify(farClients.getFirst()).close();
        verify(bootstrapper, times(2)).bootstrap(events);

        List<Mqtt5Client> nearClients = clients(1, 100, 300);
        manager.retryConnect(events);
        manager.rebootstrapAfterServerDisconnect(nearClients.getFirst(), events);
        verify(nearClients.getFirst()).close();
        verify(bootstrapper, times(3)).bootstrap(events);
    }

    @Test
    void failedBootstrapIsRetriedWithGrowingWaitsUntilShutdown() throws Exception {
        Mqtt5Client client = clients(1, 3600, 300).getFirst();
        when(bootstrapper.bootstrap(events)).thenThrow(new IllegalStateException("down"))
                .thenThrow(new IllegalStateException("down"))
                .thenReturn(new BrokerMqttClient(client, new MqttConnectionInfo()));

        long start = System.nanoTime();
        manager.retryConnect(events);
        long waitedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start);
        assertTrue(waitedSeconds >= 3 && waitedSeconds < 5, "waited " + waitedSeconds + " s");

        shutdownSignaler.signalShutdown();
        BrokerRuntimeException failure = assertThrows(BrokerRuntimeException.class, () -> manager.retryConnect(events));
        assertEquals(ErrorReason.BOOTSTRAP, failure.getReason());
    }

    @Test
    void shutdownWaitsForRequestsInFlightThenClosesTheClient() throws Exception {
        Mqtt5Client client = clients(1, 3600, 300).getFirst();
        manager.retryConnect(events);
        inUseManager.incrementInUseCount(client);

        Thread shutdown = new Thread(manager::shutdown);
        shutdown.start();
        verify(client, after(1000).never()).close();
        inUseManager.decrementInUseCount(client);
        verify(client, timeout(7000)).close();
        verify(client).stop(any(DisconnectPacket.class));
        shutdown.join(1000);
        verify(scheduler).shutdown();
        verify(bootstrapper, times(1)).bootstrap(events);
    }

    @Test
    void startupSchedulesThePurgeOfExpiredRequestRecords() throws Exception {
        clients(1, 3600, 300);
        BrokerRequestTracker tracker = BrokerRequestTracker.create();
        BrokerStartup.builder().connectionManager(manager).lifecycleEvents(events).scheduler(scheduler)
                .requestTracker(tracker).build().start();
        ArgumentCaptor<Runnable> purge = ArgumentCaptor.forClass(Runnable.class);
        verify(scheduler).scheduleWithFixedDelay(purge.capture(), eq(5L), eq(5L), eq(TimeUnit.MINUTES));

        BrokerRequest expired = BrokerRequest.create("expired");
        BrokerRequest current = BrokerRequest.create("current");
        tracker.start(expired, 0);
        tracker.start(current, 60);
        tracker.responded(expired);
        tracker.responded(current);
        Thread.sleep(10);
        purge.getValue().run();
        assertFalse(tracker.isCompleted(expired));
        assertTrue(tracker.isCompleted(current));
    }
}

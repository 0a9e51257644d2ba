/*
 * Starts the broker, then blocks the calling thread on the latch until a JVM shutdown hook stops
 * the broker and releases it.
 */
package com.taldenex.broker.service;

import java.util.concurrent.CountDownLatch;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor(staticName = "create")
@Slf4j
public class BrokerRunner implements Runnable {

    @NonNull
    private final BrokerStartup brokerStartup;

    @NonNull
    private final BrokerShutdown brokerShutdown;

    @NonNull
    private final CountDownLatch shutdownLatch;

    @Override
    public void run() {
        brokerStartup.start();

        Thread shutdownThread = new Thread(() -> {
            brokerShutdown.stop();
            shutdownLatch.countDown();
        });
        // The hook is registered only after start returns, so a failing start leaves no hook.
        Runtime.getRuntime().addShutdownHook(shutdownThread);

        try {
            shutdownLatch.await();
        } catch (InterruptedException e) {
            log.info("calling broker shutdown");
            brokerShutdown.stop();
        }
    }
}

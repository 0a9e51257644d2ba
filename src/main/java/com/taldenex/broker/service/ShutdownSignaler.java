/*
 * Holds a one-way shutdown flag that any thread may set or poll; no shown method clears it once
 * set.
 */
package com.taldenex.broker.service;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;

@AllArgsConstructor(staticName = "create")
public class ShutdownSignaler {

    /**
     * Atomic so a set in one thread is seen by readers in others without locking.
     */
    private final AtomicBoolean shutdownSignaled = new AtomicBoolean(false);

    public void signalShutdown() {
        shutdownSignaled.set(true);
    }

    public boolean isShuttingDown() {
        return shutdownSignaled.get();
    }

    public boolean isNotShuttingDown() {
        return !isShuttingDown();
    }
}

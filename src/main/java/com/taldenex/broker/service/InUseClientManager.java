package com.taldenex.broker.service;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;

/**
 * Counts how many uses each registered MQTT client has. New uses are refused once shutdown is
 * signaled.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class InUseClientManager {

    /**
     * The per-client lock makes the shutdown check and the increment one step with respect to
     * getCount.
     */
    private record InUseCountAndLock(AtomicInteger count, ReentrantLock lock) {
    }

    /**
     * Add a client to the set of clients in use with an in-use count of 0.
     *
     * @param client The client to add to the set of clients in use.
     */
    public void add(Mqtt5Client client) {
        AtomicInteger count = new AtomicInteger();
        ReentrantLock lock = new ReentrantLock();
        InUseCountAndLock countLock = new InUseCountAndLock(count, lock);
        // Adding a client that is already present replaces its entry, which resets its count to 0.
        clientsInUse.put(client, countLock);
    }

    /**
     * Remove a client from the set of clients in use.
     *
     * @param client The client to remove from the set of clients in use.
     */
    public void remove(Mqtt5Client client) {
        // After removal, increments return false, decrements are ignored and getCount returns 0.
        clientsInUse.remove(client);
    }

    /**
     * Removes all clients from the set of clients in use.
     */
    public void removeAll() {
        clientsInUse.clear();
    }

    /**
     * Increments the in-use count for the client unless shutdown has been signaled or the client is not a client
     * currently in use.
     * <p>
     * The shutdown check and the increment are done while holding the {@link ReentrantLock lock} for the specified
     * client.
     *
     * @param client The client for which to increment the in-use count
     * @return True for the client if the count is successfully incremented.  False otherwise.  False will be returned if
     * shutdown has been signaled or the client is not currently in use.
     */
    public boolean incrementInUseCount(Mqtt5Client client) {
        Optional<InUseCountAndLock> inUseCountLock = Optional.ofNullable(clientsInUse.get(client));
        if (inUseCountLock.isEmpty())
            return false;

        InUseCountAndLock countLock = inUseCountLock.get();
        countLock.lock.lock();
        try {
            // Because the check and increment happen under the lock, a getCount that takes the
            // lock after shutdown is signaled sees a count that no later increment can raise.
            boolean success = shutdownSignaler.isNotShuttingDown();
            if (success)
                countLock.count.incrementAndGet();
            return success;
        } finally {
            countLock.lock.unlock();
        }
    }

    /**
     * Decrement the in-use count for a client.
     *
     * @param client The client for which to decrement the in-use count.
     */
    public void decrementInUseCount(Mqtt5Client client) {
        Optional<InUseCountAndLock> inUseCountLock = Optional.ofNullable(clientsInUse.get(client));
        // The decrement takes no lock; the atomic update is enough on its own. It has no floor, so
        // unmatched decrements drive the count below zero.
        inUseCountLock.ifPresent(countLock -> countLock.count.decrementAndGet());
    }

    /**
     * Gets the in-use count for a client.
     *
     * @param client The client for which to get the in-use count.
     * @return The in-use count for the client.  Will be 0 if client is not currently in the set of clients in use.
     */
    public int getCount(Mqtt5Client client) {
        Optional<InUseCountAndLock> inUseCountLock = Optional.ofNullable(clientsInUse.get(client));
        return inUseCountLock.map(this::getCount).orElse(0);
    }

    /**
     * Taking the lock makes the read wait for any check-and-increment already in progress.
     */
    private int getCount(InUseCountAndLock countLock) {
        countLock.lock.lock();
        try {
            return countLock.count.get();
        } finally {
            countLock.lock.unlock();
        }
    }


    // Key is the client and value is a lock and a count for the number of times the client is in use.
    private final Map<Mqtt5Client, InUseCountAndLock> clientsInUse = new ConcurrentHashMap<>(2);
    @NonNull
    private final ShutdownSignaler shutdownSignaler;

    public static InUseClientManager create(@NonNull ShutdownSignaler shutdownSignaler) {
        return new InUseClientManager(shutdownSignaler);
    }

}

/*
 * Tracks each BrokerRequest from PENDING to EXECUTED or RESPONDED, each with an expiry time, so
 * callers can ask whether a request already completed. start registers a request and replaces any
 * entry for an equal request. executed and responded update only requests that are still
 * registered, and clearExpired drops the entries whose expiry has passed.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.model.BrokerRequest;

import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;

@AllArgsConstructor(staticName = "create")
public class BrokerRequestTracker {
    private final Map<BrokerRequest, BrokerRequestStatus> requestStatuses = new ConcurrentHashMap<>();
    private final Set<Status> completedStatuses = Set.of(Status.EXECUTED, Status.RESPONDED);

    public void start(BrokerRequest request, long expirationSeconds) {
        // The expiry is absolute. For example, expirationSeconds 300 makes the entry eligible for
        // removal five minutes after start.
        Instant expires = Instant.now().plusSeconds(expirationSeconds);
        BrokerRequestStatus requestStatus = new BrokerRequestStatus(Status.PENDING, expires);
        requestStatuses.put(request, requestStatus);
    }

    public void executed(BrokerRequest request) {
        changeStatus(request, Status.EXECUTED);
    }

    public void responded(BrokerRequest request) {
        changeStatus(request, Status.RESPONDED);
    }

    private void changeStatus(BrokerRequest request, Status status) {
        BrokerRequestStatus requestStatus = requestStatuses.get(request);
        // Status changes for requests never started or already cleared are ignored without error.
        if (Objects.nonNull(requestStatus)) {
            requestStatus.status = status;
        }
    }

    public boolean isCompleted(BrokerRequest request) {
        boolean completed = false;
        BrokerRequestStatus requestStatus = requestStatuses.get(request);
        // Requests that are unknown or already removed by clearExpired report false.
        if (Objects.nonNull(requestStatus)) {
            completed = completedStatuses.contains(requestStatus.status);
        }
        return completed;
    }

    public void clearExpired() {
        Instant currentInstant = Instant.now();
        Set<Map.Entry<BrokerRequest, BrokerRequestStatus>> entrySet = requestStatuses.entrySet();
        HashSet<BrokerRequest> expiredRequests = new HashSet<>();
        for (Map.Entry<BrokerRequest, BrokerRequestStatus> entry : entrySet) {
            BrokerRequestStatus requestStatus = entry.getValue();
            // isAfter is strict, so an entry survives a check made at exactly its expiry instant.
            if (currentInstant.isAfter(requestStatus.expires)) {
                expiredRequests.add(entry.getKey());
            }
        }
        // Keys are collected during the scan and removed only once it ends.
        expiredRequests.forEach(requestStatuses::remove);
    }

    private enum Status {
        PENDING,
        EXECUTED,
        RESPONDED
    }

    private static class BrokerRequestStatus {
        private Status status;
        private final Instant expires;

        public BrokerRequestStatus(Status status, Instant expires) {
            this.status = status;
            this.expires = expires;
        }
    }
}

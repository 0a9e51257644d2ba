package com.taldenex.broker.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Sends a command's standard error text to a URL as a plain-text PUT.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class ErrorLogSender {

    @NonNull
    private final HttpClient httpClient;

    /**
     * Send standard error output to the given url.
     *
     * @param errorUrl The url to use to send standard error output.
     * @param errorOut Standard error output as text.
     * @return True if standard error output successfully sent; false otherwise.
     */
    public boolean send(String errorUrl, String errorOut) {
        boolean sent = false;
        try {
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(errorUrl))
                    .header("Content-Type", "text/plain")
                    .PUT(HttpRequest.BodyPublishers.ofString(errorOut))
                    .build();
            // The response body is discarded; only a 2xx status counts as sent, and a malformed URL
            // gives false like the other failures.
            sent = httpClient.send(httpRequest, HttpResponse.BodyHandlers.discarding()).statusCode() / 100 == 2;
        } catch (IOException | InterruptedException | IllegalArgumentException exception) {
            log.warn("Failed to send standard error output to {}.", errorUrl, exception);
        }
        return sent;
    }

    public static ErrorLogSender create(@NonNull HttpClient httpClient) {
        return new ErrorLogSender(httpClient);
    }

}

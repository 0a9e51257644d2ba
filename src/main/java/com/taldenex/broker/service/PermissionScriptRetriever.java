/*
 * Downloads a permission action script over HTTP straight into a given file, checks it, and marks
 * it executable. download calls retrieve, which streams the body to disk, deletes the file on a
 * non-200 status, and compares a SHA-512 hex digest of the file with the checksum header when the
 * response carries one. makeExecutable then sets the execute permission. Each failed check deletes
 * the file and throws BrokerRuntimeException with FAIL and ACTION_SCRIPT_RETRIEVAL, and I/O or
 * interrupt errors are wrapped with the same status and reason.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.Constants;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.PermissionRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves a script from the requested URL and then saves it to the file system
 * If the returned status code is not 200, an exception is thrown
 * Exception thrown on failure to download file or file not executable
 */
public class PermissionScriptRetriever {
    private static final Logger log = LoggerFactory.getLogger(PermissionScriptRetriever.class);
    @NonNull
    private final HttpClient httpClient;
    /**
     * HexFormat.of() produces lowercase hex without separators; the comparison ignores case, so an
     * uppercase header value also matches.
     */
    private final HexFormat hexFormatter = HexFormat.of();

    /**
     * Downloads the script to the given path and attempts to make it executable
     * Exception thrown on failure of download, checksum verification, or setting the file executable
     *
     * @param filePath path to store the file
     * @param request action script specification for download request
     */
    public void download(Path filePath, PermissionRequest request) {
        try {
            var file = retrieve(filePath, request);
            makeExecutable(file);
        } catch (IOException | InterruptedException exception) {
            // A BrokerRuntimeException thrown inside retrieve or makeExecutable is not caught here
            // and passes through unchanged; only IOException and InterruptedException are wrapped.
            var errorDetail = String.format(
                    "Unable to download permission script: %s. Unexpected exception caught with message: %s.",
                    request.getScriptUrl(), exception.getMessage());
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL,
                    exception);
        }
    }

    private File retrieve(Path filePath, PermissionRequest request) throws IOException, InterruptedException {
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(request.getScriptUrl()))
                .header("Accept", "application/octet-stream")
                .build();
        // The body is written directly to filePath, creating the file or truncating an existing
        // one, so a failed status check has to delete what was written.
        HttpResponse<Path> response = httpClient.send(
                httpRequest,
                HttpResponse.BodyHandlers.ofFile(
                        filePath,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING));
        if (response.statusCode() != 200) {
            delete(filePath.toFile());
            var errorDetail = String.format(
                    "Unable to download permission script: %s. HTTP GET failed with status code: %d.",
                    request.getScriptUrl(), response.statusCode());
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL);
        }
        File file = response.body().toFile();
        // Checksum verification runs only when the header is present; a response without it is
        // accepted after only the status check.
        response.headers()
                .firstValue(Constants.COMMAND_SCRIPT_CHECKSUM_HEADER)
                .ifPresent(checksum -> verifyFileChecksum(file, checksum));
        return file;
    }

    private void verifyFileChecksum(File file, String checksum) {
        try {
            String calculatedHash = hash(file);
            // SHA-512 gives 64 bytes, that is 128 hex characters; a header value that differs in
            // anything other than letter case fails.
            if (!calculatedHash.equalsIgnoreCase(checksum)) {
                delete(file);
                var errorDetail = String.format(
                        "Calculated hash: %s does not match checksum: %s of downloaded command script: %s",
                        calculatedHash, checksum, file.getPath());
                throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL);
            }
        } catch (IOException | NoSuchAlgorithmException exception) {
            delete(file);
            var errorDetail = String.format(
                    "Unable to verify checksum: %s of downloaded command script: %s", checksum, file.getPath());
            throw new BrokerRuntimeException(
                    errorDetail, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL, exception);
        }
    }

    /**
     * Deletion failures are logged and swallowed, so the caller's own BrokerRuntimeException is
     * still the one thrown.
     */
    private void delete(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            log.error("Unable to delete file: {}", file.getPath());
        }
    }

    private String hash(File file) throws IOException, NoSuchAlgorithmException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] data = new byte[1024];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            int numRead;
            // Reads in 1024-byte chunks until read returns -1: a 2500-byte file is digested as
            // 1024, 1024 and 452 bytes, and a zero count adds nothing.
            do {
                numRead = fileInputStream.read(data);
                if (numRead > 0) {
                    messageDigest.update(data, 0, numRead);
                }
            } while (numRead != -1);
            var digestBytes = messageDigest.digest();
            return hexFormatter.formatHex(digestBytes);
        }
    }

    private void makeExecutable(File file) throws IOException {
        // setExecutable(true) sets the owner's execute permission and returns false if it cannot;
        // the file is then removed, and an IOException from that delete is wrapped by download.
        if (!file.setExecutable(true)) {
            String errorDetail = String.format(
                    "Unable to make downloaded permission action script: %s executable.",
                    file.toPath());
            Files.deleteIfExists(file.toPath());
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL);
        }
    }

    private PermissionScriptRetriever(@NonNull HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Creates a retriever for scripts
     *
     * @param httpClient the client for retrieving scripts
     */
    public static PermissionScriptRetriever create(@NonNull HttpClient httpClient) {
        // Construction goes only through this factory; Lombok @NonNull makes a null client throw
        // NullPointerException.
        return new PermissionScriptRetriever(httpClient);
    }
}

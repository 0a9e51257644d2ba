/*
 * Resolves a permission action script to a file in a local cache directory, downloading it when no
 * final copy is cached. Final and draft versions use separate file names, each with the action's
 * extension appended when it has one. A draft request is refused once the final file exists, and a
 * successful final download removes any leftover draft file. Subclasses supply the version check
 * that runs first.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.PermissionRequest;
import com.taldenex.broker.model.SupportedResourceTypes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class ExternalScriptResolver implements ScriptResolver {

    @NonNull
    private final String cacheDirectory;
    @NonNull
    private final PermissionScriptRetriever scriptRetriever;

    @Override
    public String getScript(SupportedResourceTypes.PermissionAction action, PermissionRequest request) {
        // Runs before any file access, so an unsupported version throws without touching the
        // cache.
        checkVersionSupported(action, request);
        String fileName = request.getFilename();
        Path filePath = getFilePath(action, fileName);
        boolean isDraft = request.isDraft();
        boolean finalVersionExists = Files.exists(filePath);
        if (isDraft && finalVersionExists) {
            String errorDetail = String.format("Requested draft version: %d of script: %s, but non-draft final version of the script already exists on the broker.",
                    request.getVersion(), request.getScriptUrl());
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL);
        }
        String draftFilename = request.getDraftFilename();
        Path draftFilePath = getFilePath(action, draftFilename);
        if (isDraft)
            filePath = draftFilePath;
        // Any draft reaching this point has no final file, so drafts are downloaded on every
        // request, while a cached final file is returned without downloading.
        if (!finalVersionExists) {
            scriptRetriever.download(filePath, request);
            if (!isDraft && Files.exists(draftFilePath)) {
                // A failed delete is only logged; the final path is still returned.
                if (!draftFilePath.toFile().delete())
                    log.warn("Unable to delete draft permission action script {}.", draftFilePath.toAbsolutePath());
            }
        }
        return filePath.toAbsolutePath().toString();
    }

    protected abstract void checkVersionSupported(SupportedResourceTypes.PermissionAction action, PermissionRequest request);

    private Path getFilePath(SupportedResourceTypes.PermissionAction action, String filename) {
        // With filename grant and extension sh this gives cacheDirectory/grant.sh; with no
        // extension the bare filename is used.
        Optional<String> extensionFilename = action.getExtension().map(extension -> String.format("%s.%s", filename, extension));
        return Path.of(cacheDirectory, extensionFilename.orElse(filename));
    }

}

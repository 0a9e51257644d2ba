/*
 * Resolves permission scripts as its parent ExternalScriptResolver does, from the same cache path
 * and script retriever, but with the version check turned off.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.model.PermissionRequest;
import com.taldenex.broker.model.SupportedResourceTypes;

import lombok.NonNull;

public class AnyScriptResolver extends ExternalScriptResolver {

    public static AnyScriptResolver create(@NonNull String cachePath,
                                           @NonNull PermissionScriptRetriever scriptRetriever) {
        return new AnyScriptResolver(cachePath, scriptRetriever);
    }

    private AnyScriptResolver(@NonNull String cachePath,
                              @NonNull PermissionScriptRetriever scriptRetriever) {
        super(cachePath, scriptRetriever);
    }

    /**
     * The empty body means no version check is made, so actions of any version reach script
     * resolution.
     */
    @Override
    protected void checkVersionSupported(SupportedResourceTypes.PermissionAction action, PermissionRequest request) {
        // overriding the parent method, any version is accepted
    }
}

package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.PermissionRequest;
import com.taldenex.broker.model.SupportedResourceTypes;

import lombok.NonNull;

/**
 * Script resolver that requires requested action version is not greater than broker supported version
 */
public class NumberScriptResolver extends ExternalScriptResolver {

    /**
     * Creates script resolver
     *
     * @param cachePath location for saving the downloaded permission action scripts
     * @param scriptRetriever to retrieve action script
     */
    public static NumberScriptResolver create(@NonNull String cachePath,
            @NonNull PermissionScriptRetriever scriptRetriever) {
        return new NumberScriptResolver(cachePath, scriptRetriever);
    }

    private NumberScriptResolver(@NonNull String cachePath, @NonNull PermissionScriptRetriever scriptRetriever) {
        super(cachePath, scriptRetriever);
    }

    @Override
    protected void checkVersionSupported(SupportedResourceTypes.PermissionAction action, PermissionRequest request) {
        int requestVersion = request.getVersion();
        int maxSupportedVersion = Integer.parseInt(action.getMaxVersion());
        if (maxSupportedVersion < requestVersion) {
            var errorDetail = String.format("Version: %d of script: %s requested is greater than the "
                    + "maximum version: %d supported by the broker.",
                    requestVersion, request.getScriptUrl(), maxSupportedVersion);
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL);
        }
    }
}

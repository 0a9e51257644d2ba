/*
 * Returns the action's configured local script path unchanged after checking that the file exists.
 * A missing file and a path string that cannot be parsed both become BrokerRuntimeException with
 * ACTION_SCRIPT_RETRIEVAL; the request appears only in the error messages.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.PermissionRequest;
import com.taldenex.broker.model.SupportedResourceTypes;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LocalScriptResolver implements ScriptResolver {

    @Override
    public String getScript(SupportedResourceTypes.PermissionAction action, PermissionRequest request) {
        String script = action.getScript();
        try {
            // A malformed string makes Path.of throw InvalidPathException and a null script throws
            // NullPointerException; the generic catch below turns both into the invalid-script
            // error.
            Path scriptPath = Path.of(script);
            if (Files.notExists(scriptPath)) {
                String message = String.format("The local script: %s configured does not exist for permission request: %s.",
                        script, request);
                throw new BrokerRuntimeException(message, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL);
            }
        } catch (BrokerRuntimeException exception) {
            // Rethrown as is so the generic catch does not rewrap the missing-file error.
            throw exception;
        } catch (Exception exception) {
            String message = String.format("Invalid local script: %s configured for permission request: %s.",
                    script, request);
            throw new BrokerRuntimeException(message, BrokerStatus.FAIL, ErrorReason.ACTION_SCRIPT_RETRIEVAL, exception);
        }
        // Returned exactly as configured, so a relative path stays relative.
        return script;
    }

    public static LocalScriptResolver create() {
        return new LocalScriptResolver();
    }
}

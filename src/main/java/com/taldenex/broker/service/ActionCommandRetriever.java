/*
 * Turns a broker request into the command that carries out its permission. The request's
 * permission is matched to a supported action. The action's max version picks a script resolver
 * from the map, and that resolver yields a script path. The path is then placed into the action's
 * exec environment template when one exists.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerRequest;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.Constants;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.SupportedResourceTypes;
import com.taldenex.broker.model.VersionType;

import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor(staticName = "create")
public class ActionCommandRetriever {
    @NonNull private final SupportedResourceTypes supportedResourceTypes;
    @NonNull private final Map<VersionType, ScriptResolver> scriptResolvers;

    public String getCommand(BrokerRequest request) {
        val permissionRequest = request.getPermission();
        val permissionActionFound = supportedResourceTypes.getPermissionAction(permissionRequest);
        // An unsupported permission fails here with FAIL status and RESOURCE_NOT_SUPPORTED reason,
        // before any resolver is consulted.
        val permissionAction = permissionActionFound.orElseThrow(
                () -> createResourceNotSupportedException(request));

        // The resolver is chosen by the version type derived from the action's max version, not
        // from anything else in the request.
        val scriptResolver = scriptResolvers.get(
                VersionType.from(permissionAction.getMaxVersion()));

        val scriptPath = scriptResolver.getScript(permissionAction, permissionRequest);

        val executeEnvironment = permissionAction.getExecEnv();
        // Every placeholder is replaced, e.g. "bash <TALDENEX_PERMISSION_SCRIPT>" with "/c/x.sh"
        // gives "bash /c/x.sh". Without an exec env, the bare script path is the command.
        return executeEnvironment.map(env -> env.replace(Constants.PERMISSION_SCRIPT_PLACEHOLDER, scriptPath))
                .orElse(scriptPath);
    }

    private BrokerRuntimeException createResourceNotSupportedException(BrokerRequest request) {
        String errorDetail = String.format(
                "Broker does not support the resource permission action specified in broker request message: %s",
                request);
        // The message embeds the whole request through its string form.
        return new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.RESOURCE_NOT_SUPPORTED);
    }
}

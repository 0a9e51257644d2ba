/*
 * Maps each resource type and resource name to its script settings. It flattens those settings
 * into a type-to-name-to-max-version map for bootstrap, and turns a request's action into a
 * PermissionAction. When no table is set, every request gets a fallback action with max version
 * "any". On Windows that fallback also runs a ps1 script through powershell.exe.
 */
package com.taldenex.broker.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SupportedResourceTypes {
    /**
     * Ties each action kind to the getter of its script, so a new ActionType needs an entry here,
     * or the get in toPermissionAction returns null and apply throws.
     */
    private static final Map<ActionType, Function<PermissionActions, String>> actionScriptsMapper = Map.of(ActionType.CHECKOUT, PermissionActions::getCheckoutScript, ActionType.CHECKIN, PermissionActions::getCheckinScript);
    /**
     * Defaults to "linux" when os.name is unset, so only names containing "windows" pick the
     * PowerShell fallback.
     */
    private static final boolean isWindows = System.getProperty("os.name", "linux").toLowerCase().contains("windows");
    private static final PermissionAction ANY_RESOURCE_PERMISSION_ACTION = PermissionAction.builder().maxVersion("any").build();
    private static final PermissionAction ANY_WINDOWS_RESOURCE_PERMISSION_ACTION = PermissionAction.builder().maxVersion("any").execEnv("powershell.exe -File \"" + Constants.PERMISSION_SCRIPT_PLACEHOLDER + "\"").extension("ps1").build();
    private static final Optional<PermissionAction> DEMO_RESOURCE_PERMISSION_ACTION = Optional.of(isWindows ? ANY_WINDOWS_RESOURCE_PERMISSION_ACTION : ANY_RESOURCE_PERMISSION_ACTION);

    private Map<String, Map<String, PermissionActions>> resourceTypes;

    /**
     * Returns an empty map when no table is set; e.g. type "db" with resource "main" whose max
     * version is "3" gives {"db":{"main":"3"}}.
     */
    public Map<String, Map<String, String>> toBootstrapPermissions() {
        Map<String, Map<String, String>> types = new HashMap<>();
        if (Objects.nonNull(resourceTypes)) {
            resourceTypes.forEach((key, value) -> types.put(key, buildPermission(value)));
        }
        return types;
    }

    private Map<String, String> buildPermission(Map<String, PermissionActions> permissionActions) {
        Map<String, String> permission = new HashMap<>();
        permissionActions.forEach((key, value) -> permission.put(key, value.getMaxSupportedVersion()));
        return permission;
    }

    /**
     * The fallback holds only while the whole table is null; once it is set, an unknown type or
     * name yields an empty Optional instead.
     */
    public Optional<PermissionAction> getPermissionAction(PermissionRequest permissionRequest) {
        Optional<PermissionAction> permissionAction = DEMO_RESOURCE_PERMISSION_ACTION;
        if (Objects.nonNull(resourceTypes)) {
            Optional<PermissionActions> permissionActions = getPermissionActions(permissionRequest);
            permissionAction = permissionActions.map(actions -> actions.toPermissionAction(permissionRequest.getAction()));
        }
        return permissionAction;
    }

    private Optional<PermissionActions> getPermissionActions(PermissionRequest permissionRequest) {
        // Looks up by resource type first, then by the request's name within that type.
        Map<String, PermissionActions> resource = resourceTypes.get(permissionRequest.getResourceType());
        PermissionActions permissionActions = null;
        if (Objects.nonNull(resource)) {
            permissionActions = resource.get(permissionRequest.getName());
        }

        return Optional.ofNullable(permissionActions);
    }

    @Getter
    @Setter
    @NoArgsConstructor
    public static class PermissionActions {
        private String executionEnvironment;
        private String maxSupportedVersion;
        private String checkoutScript;
        private String checkinScript;
        private String fileExtension;

        public PermissionAction toPermissionAction(String action) {
            // The action is upper-cased before matching, so "checkin" maps to CHECKIN. Any other
            // text makes valueOf throw IllegalArgumentException, and a null action throws
            // NullPointerException.
            ActionType actionType = ActionType.valueOf(action.toUpperCase());
            String script = actionScriptsMapper.get(actionType).apply(this);
            return PermissionAction.builder()
                    .execEnv(executionEnvironment)
                    .script(script)
                    .maxVersion(maxSupportedVersion)
                    .extension(fileExtension)
                    .build();
        }
    }

    @Getter
    @Builder
    public static class PermissionAction {
        private final String script;
        private final String maxVersion;
        private final String execEnv;
        private final String extension;

        /**
         * These two settings may be missing from the config, so callers get them as Optional.
         */
        public Optional<String> getExecEnv() {
            return Optional.ofNullable(execEnv);
        }

        public Optional<String> getExtension() {
            return Optional.ofNullable(extension);
        }
    }

    private enum ActionType {
        CHECKOUT,
        CHECKIN
    }
}

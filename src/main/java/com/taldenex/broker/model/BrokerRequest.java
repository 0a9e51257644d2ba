/*
 * Mutable request model with Lombok accessors. The create factory fills in an empty
 * PermissionRequest and environment map, while the public no-arg constructor leaves every field
 * null.
 */
package com.taldenex.broker.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BrokerRequest {

    private String messageId;
    private PermissionRequest permission;
    private String errorLogUrl;
    private Map<String, String> environment;

    public static BrokerRequest create(String messageId) {
        return new BrokerRequest(messageId);
    }

    private BrokerRequest(String messageId) {
        this.messageId = messageId;
        this.permission = new PermissionRequest();
        this.environment = new HashMap<>();
    }

    /**
     * Delegates to permission, so on a no-arg instance without setPermission this throws
     * NullPointerException.
     */
    public int getExpectedScriptTimeoutSeconds() {
        return permission.getScriptTimeout();
    }

    public String getPermissionAction() {
        return permission.getAction();
    }
}

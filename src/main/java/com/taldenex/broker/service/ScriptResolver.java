/*
 * Maps a permission action and request to the script text that performs it.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.model.PermissionRequest;
import com.taldenex.broker.model.SupportedResourceTypes;

public interface ScriptResolver {

    String getScript(SupportedResourceTypes.PermissionAction action, PermissionRequest permissionRequest);
}

/*
 * Failure categories paired with BrokerStatus in BrokerRuntimeException.
 */
package com.taldenex.broker.model;

public enum ErrorReason {
    BROKER_CONFIG, BOOTSTRAP, SUBSCRIBE_TOPIC, COMMAND_EXECUTION, ACTION_SCRIPT_RETRIEVAL, RESPONSE_CREATION, MESSAGE_EXPIRED, RESOURCE_NOT_SUPPORTED,
    CREDENTIAL
}

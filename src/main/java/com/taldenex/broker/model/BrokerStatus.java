/*
 * Outcome levels: full success, success with errors, or failure.
 */
package com.taldenex.broker.model;

public enum BrokerStatus {

    SUCCESS, SUCCESS_WITH_ERROR, FAIL
}

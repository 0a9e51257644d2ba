/*
 * Unchecked exception that carries a BrokerStatus outcome and an ErrorReason category alongside
 * its message. A catcher can read both through the getters without parsing the text.
 */
package com.taldenex.broker.exception;

import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.ErrorReason;

public class BrokerRuntimeException extends RuntimeException {

    private final BrokerStatus status;

    private final ErrorReason reason;

    public BrokerRuntimeException(final String message, final BrokerStatus status, final ErrorReason reason) {

        super(message);
        this.status = status;
        this.reason = reason;
    }

    /**
     * Keeps e as the cause, so its stack trace shows up chained under this exception.
     */
    public BrokerRuntimeException(final String message, final BrokerStatus status, final ErrorReason reason,
            final Exception e) {

        super(message, e);
        this.status = status;
        this.reason = reason;
    }

    public BrokerStatus getStatus() {
        return status;
    }

    public ErrorReason getReason() {
        return reason;
    }
}

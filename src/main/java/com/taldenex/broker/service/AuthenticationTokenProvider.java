/*
 * Produces the broker's authentication token from its config. A configured generator script takes
 * priority: it runs through the command executor and its stdout becomes the token. Otherwise a
 * static token from the config is used with a "TOKEN " prefix. Failure on either path is reported
 * with the BROKER_CONFIG reason.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerConfig;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.ErrorReason;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor(staticName = "create")
public class AuthenticationTokenProvider {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationTokenProvider.class);

    @NonNull private final BrokerConfig brokerConfig;
    @NonNull private final CommandExecutor commandExecutor;

    public String getAuthToken() {
        val authTokenGenerator = brokerConfig.getAuthenticationTokenGenerator();
        String authToken;
        if (authTokenGenerator.isPresent()) {
            authToken = generateAuthToken(authTokenGenerator.get());
        } else {
            authToken = brokerConfig.getAuthenticationToken()
                    .orElseThrow(() -> new BrokerRuntimeException(
                            "No authentication token specified",
                            BrokerStatus.FAIL,
                            ErrorReason.BROKER_CONFIG
                    ));

            // Only the static token gets the prefix, e.g. "abc" becomes "TOKEN abc"; generated
            // tokens are used as printed.
            authToken = String.format("TOKEN %s", authToken);
        }

        // Trimming drops surrounding whitespace, such as a trailing newline printed by the script.
        return authToken.trim();
    }

    private String generateAuthToken(String script) {
        val result = commandExecutor.executeBootstrapScript(script);
        // A failing script aborts with its exit value and stderr in the message, and its stdout is
        // not used.
        if (result.isFail()) {
            val message = String.format(
                    "Authentication token script %s failed with exit value %d. Standard error output: \n%s",
                    script, result.exitValue(), result.stdErr());
            throw new BrokerRuntimeException(
                    message,
                    BrokerStatus.FAIL,
                    ErrorReason.BROKER_CONFIG
            );
        }

        return result.stdOut();
    }
}

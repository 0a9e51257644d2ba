package com.taldenex.broker.service;

import com.taldenex.broker.model.BrokerConfig;
import com.taldenex.broker.model.ExecutionResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class BrokerNameProvider {

    @NonNull
    private final BrokerConfig brokerConfig;

    @NonNull
    private final CommandExecutor commandExecutor;

    /**
     * Runs the user provided script for returning the name of the broker. If script not found or any error in running
     * the script, default brokerName will be broker server's hostname. In case of hostname error, we will use inet address.
     * @return name of the broker server.
     */
    public String getBrokerName() throws UnknownHostException {
        // The result stays null when no name generator script is configured, and that sends us to
        // the hostname fallback.
        ExecutionResult result = null;
        Optional<String> command = brokerConfig.getBrokerNameGenerator();
        if (command.isPresent()) {
            String script = command.get();
            log.debug("Broker name command: {}", script);
            result = commandExecutor.executeBootstrapScript(script);
            if (result.isFail()) {
                log.warn("Executing script: {} failed: error out: {}", script, result.stdErr());
            }
        }
        // A script that runs but fails is treated the same as having no script at all.
        if (Objects.isNull(result) || result.isFail()) {
            String hostnameCmd = "hostname";
            log.debug("Broker name command: {}", hostnameCmd);
            result = commandExecutor.executeCommand(hostnameCmd, 5);
        }
        if (result.isSuccess()) {
            // Trimming removes the trailing newline from the command output.
            return result.stdOut().trim();
        }

        log.debug("Broker name command: InetAddress.getLocalHost().getHostName()");
        // This is the last resort. An UnknownHostException from here goes to the caller.
        return InetAddress.getLocalHost().getHostName();
    }

    public static BrokerNameProvider create(
            @NonNull BrokerConfig brokerConfig,
            @NonNull CommandExecutor commandExecutor
    ) {
        return new BrokerNameProvider(
                brokerConfig,
                commandExecutor
        );
    }
}

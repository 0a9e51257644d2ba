/*
 * Runs the configured resources-generator command and parses its standard output as a JSON array
 * of Resource objects. With no command configured, nothing runs and an empty list comes back. A
 * failed run or output that does not map to Resource objects is logged as a warning and also
 * yields an empty list, so callers cannot tell "no resources" from "command failed".
 */
package com.taldenex.broker.service;

import com.taldenex.broker.model.BrokerConfig;
import com.taldenex.broker.model.ExecutionResult;
import com.taldenex.broker.model.Resource;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor(staticName = "create")
public class ResourcesProvider {
    @NonNull
    private final BrokerConfig brokerConfig;
    @NonNull
    private final CommandExecutor commandExecutor;
    @NonNull
    private final ObjectMapper jsonObjectMapper;

    public List<Resource> getResources() {
        Optional<String> command = brokerConfig.getResourcesGenerator();
        return command.map(this::getResources)
                      .orElse(Collections.emptyList());
    }

    /**
     * Turns a JSON parse or mapping failure from executeScript into an empty list.
     */
    private List<Resource> getResources(String script) {

        log.debug("resources command: {}", script);

        List<Resource> resources;
        try {
            resources = executeScript(script);
        } catch (JsonProcessingException jsonProcessingException) {
            log.warn("Execute command: " + script + " failed.", jsonProcessingException);
            resources = Collections.emptyList();
        }

        return resources;
    }

    private List<Resource> executeScript(String script) throws JsonProcessingException {

        List<Resource> resources;

        ExecutionResult result = commandExecutor.executeBootstrapScript(script);

        if (result.isSuccess()) {

            // Output is trimmed first, so text such as a one-element JSON array followed by a
            // trailing newline parses as a one-element list.
            resources = jsonObjectMapper.readValue(result.stdOut().trim(),
                    new TypeReference<List<Resource>>() {});
        } else {
            // stdout is not parsed on failure; only stderr is logged.
            log.warn("Execute command: {} failed. standard error: {}", script, result.stdErr());
            resources = Collections.emptyList();
        }

        return resources;
    }
}

/*
 * Runs external commands as child processes and returns their exit code with standard output and
 * standard error, or throws BrokerRuntimeException. Bootstrap scripts and broker requests each
 * build a command string, then share one path: the string is split into arguments, base64
 * environment values are decoded into the inherited environment, the process starts, and its
 * output is collected on a shared cached thread pool under a time limit in seconds. A timeout,
 * interruption or read failure forcibly kills the process before the exception is thrown.
 */
package com.taldenex.broker.service;

import com.taldenex.broker.exception.BrokerRuntimeException;
import com.taldenex.broker.model.BrokerConfig;
import com.taldenex.broker.model.BrokerRequest;
import com.taldenex.broker.model.BrokerStatus;
import com.taldenex.broker.model.Constants;
import com.taldenex.broker.model.ErrorReason;
import com.taldenex.broker.model.ExecutionResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Slf4j
public class CommandExecutor {

    @NonNull
    private final BrokerConfig brokerConfig;
    @NonNull
    private final ActionCommandRetriever commandRetriever;
    private final Base64.Decoder b64Decoder = Base64.getDecoder();
    /**
     * Shared by every command, which takes up to two pool threads: one waits for the result and
     * one drains standard error; the cached pool creates threads as they are needed.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public ExecutionResult executeBootstrapScript(String script) {
        // The script name resolves against the configured scripts path. When an
        // execute-environment template is set, its placeholder is replaced by the absolute path:
        // "bash <TALDENEX_BOOTSTRAP_SCRIPT>" with path /s/x.sh becomes "bash /s/x.sh". A template
        // without the placeholder runs as written.
        String scriptPath = Path.of(brokerConfig.getScriptsPath(), script).toAbsolutePath().toString();
        Optional<String> executeEnvironment = brokerConfig.getBootstrapExecuteEnvironment();
        String command = executeEnvironment
                .map(env -> env.replace(Constants.BOOTSTRAP_SCRIPT_PLACEHOLDER, scriptPath))
                .orElse(scriptPath);
        // Bootstrap scripts always get a fixed 30-second limit and no extra environment.
        return executeCommand(command, 30);

    }

    public ExecutionResult executeRequest(BrokerRequest request) {
        String command = commandRetriever.getCommand(request);
        Map<String, String> additionalEnvironments = request.getEnvironment();
        int timeout = request.getExpectedScriptTimeoutSeconds();
        // Only zero is treated as unset and replaced by 30 seconds; any other value is passed
        // through unchanged as the limit.
        if (timeout == 0)
            timeout = 30;
        return executeCommand(command, additionalEnvironments, timeout);
    }

    public ExecutionResult executeCommand(String command, int timeout) {
        // The empty map means the child gets only the environment inherited from the broker.
        return executeCommand(command, Map.of(), timeout);
    }

    /**
     * Only an IOException from starting the process is wrapped here; timeout, interruption and
     * read failures already arrive as BrokerRuntimeException from getExecutionResult.
     */
    private ExecutionResult executeCommand(String command, Map<String, String> additionalEnvironment, int timeout) {
        try {
            log.debug("executing command: {}", command);
            Process process = startProcess(command, additionalEnvironment);
            return getExecutionResult(process, timeout);
        } catch (IOException ioException) {
            String errorDetail = String.format("Executing command: %s failed with exception: %s", command, ioException.getMessage());
            throw new BrokerRuntimeException(errorDetail, BrokerStatus.FAIL, ErrorReason.COMMAND_EXECUTION, ioException);
        }
    }

    private Process startProcess(String command, Map<String, String> additionalEnvironment) throws IOException {
        ProcessBuilder processBuilder = createProcessBuilder(command);
        // This map starts as a copy of the broker's own environment, so an added entry with an
        // existing name overrides the inherited value; entries with a null key or value are
        // skipped.
        Map<String, String> environment = processBuilder.environment();
        additionalEnvironment.entrySet()
                .stream()
                .filter(entry -> Objects.nonNull(entry.getKey()) && Objects.nonNull(entry.getValue()))
                .forEach(entry -> environment.put(entry.getKey(), decodeEnvironmentValue(entry.getValue())));
        // Only the names are logged; the values may hold credentials.
        environment.forEach((key, value) -> log.debug("{}", key));
        // Throws IOException when the program named by the first argument cannot be started, for
        // example if it is not found.
        return processBuilder.start();
    }

    private ProcessBuilder createProcessBuilder(String command) {
        List<String> commands = new ArrayList<>();
        // Splits the command into unquoted words, double-quoted strings and single-quoted strings
        Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
        Matcher regexMatcher = regex.matcher(command);
        while (regexMatcher.find()) {
            // A non-null group means that alternative matched, so an empty "" or '' still adds an
            // empty argument rather than being dropped.
            if (regexMatcher.group(1) != null) {
                // Add double-quoted string without the quotes
                commands.add(regexMatcher.group(1));
            } else if (regexMatcher.group(2) != null) {
                // Add single-quoted string without the quotes
                commands.add(regexMatcher.group(2));
            } else {
                // Add unquoted word
                commands.add(regexMatcher.group());
            }
        }
        log.debug("commands list {}", commands);
        return new ProcessBuilder(commands);
    }


    /**
     * Values use the standard base64 alphabet, e.g. "aGk=" becomes "hi"; input that is not valid
     * base64 throws IllegalArgumentException, which is not an IOException and so is not wrapped by
     * executeCommand.
     */
    private String decodeEnvironmentValue(String encodedValue) {
        byte[] encodedBytes = encodedValue.getBytes(StandardCharsets.UTF_8);
        byte[] decodedBytes = b64Decoder.decode(encodedBytes);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    private ExecutionResult getExecutionResult(Process process, int timeout) {
        try {
            // Waiting runs on a pool thread so that Future.get can bound the whole read-and-wait
            // by timeout seconds.
            Future<ExecutionResult> futureResult = executorService.submit(() -> waitForResult(process));
            return futureResult.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException | ExecutionException | InterruptedException exception) {
            process.destroyForcibly();
            String errorMessage = "Process executing command failed to complete or was interrupted.";
            // The exact class is compared, so only a timeout gets the message naming the limit; an
            // ExecutionException here wraps a failure from reading the output streams.
            if (exception.getClass().equals(TimeoutException.class)) {
                errorMessage = "Process executing command did not complete within %s seconds.".formatted(timeout);
            }
            throw new BrokerRuntimeException(errorMessage, BrokerStatus.FAIL, ErrorReason.COMMAND_EXECUTION, exception);
        }
    }

    private ExecutionResult waitForResult(Process process)
            throws IOException, InterruptedException, ExecutionException {
        // Standard error is drained on its own thread while standard output is read, so a command
        // that fills one pipe does not block on it while the other is waited for.
        Future<String> stdErrReader = executorService.submit(() -> getProcessOutput(process::getErrorStream));
        // Blocks until standard output reaches end of stream, which happens once the process
        // closes it, normally at exit.
        String stdOut = getProcessOutput(process::getInputStream);
        String stdErr = stdErrReader.get();
        // Called after both streams are fully read, so it returns the exit code without racing the
        // output readers.
        int exitValue = process.waitFor();
        return new ExecutionResult(exitValue, stdOut, stdErr);
    }

    /**
     * The supplier defers fetching the stream until the reading thread runs; the whole output is
     * held in memory, decoded as UTF-8, and try-with-resources closes the process stream when
     * reading ends.
     */
    private String getProcessOutput(Supplier<InputStream> supplier) throws IOException {
        StringBuilder outputBuilder = new StringBuilder();
        try (InputStreamReader inputStreamReader = new InputStreamReader(supplier.get(), StandardCharsets.UTF_8);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            int c;
            while ((c = bufferedReader.read()) != -1) {
                // The cast keeps the value intact because read returns one UTF-16 unit from 0 to
                // 65535, or -1 at end.
                outputBuilder.append((char) c);
            }
        }
        return outputBuilder.toString();
    }

    public static CommandExecutor create(@NonNull BrokerConfig brokerConfig,
                                         @NonNull ActionCommandRetriever commandRetriever) {
        return new CommandExecutor(brokerConfig, commandRetriever);
    }
}

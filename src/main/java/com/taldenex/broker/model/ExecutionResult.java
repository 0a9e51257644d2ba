/*
 * Exit code and captured output of a run; only exit value 0 counts as success.
 */
package com.taldenex.broker.model;

public record ExecutionResult(int exitValue, String stdOut, String stdErr) {

    public boolean isSuccess() {
        return exitValue == 0;
    }

    public boolean isFail() {
        return exitValue != 0;
    }
}

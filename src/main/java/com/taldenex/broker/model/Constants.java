/*
 * Shared constant values. The paths are resolved once, at class load, against the user.dir working
 * directory.
 */
package com.taldenex.broker.model;

import java.nio.file.Path;

public class Constants {

    private Constants() {}

    public static final String WORKING_DIRECTORY = System.getProperty("user.dir");
    public static final String DEFAULT_BROKER_CONFIG = Path.of(Constants.WORKING_DIRECTORY, "config",
            "broker-config.yml").toString();
    public static final String BROKER_CONFIG_PROPERTY_KEY = "taldenex.broker.config";
    public static final String PERMISSION_SCRIPT_PLACEHOLDER = "<TALDENEX_PERMISSION_SCRIPT>";
    public static final String BOOTSTRAP_SCRIPT_PLACEHOLDER = "<TALDENEX_BOOTSTRAP_SCRIPT>";
    /**
     * S3 user-metadata header name whose value holds the command script's SHA-512 checksum.
     */
    public static final String COMMAND_SCRIPT_CHECKSUM_HEADER = "x-amz-meta-sha512";
}

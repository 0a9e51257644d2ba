/*
 * Classifies a version string case-insensitively as local or any; every other value, null
 * included, counts as VERSION_NUMBER.
 */
package com.taldenex.broker.model;

public enum VersionType {
    LOCAL, ANY, VERSION_NUMBER;

    public static VersionType from(String version) {
        VersionType versionType = VERSION_NUMBER;

        if ("local".equalsIgnoreCase(version)) {
            versionType = LOCAL;
        } else if ("any".equalsIgnoreCase(version)) {
            versionType = ANY;
        }

        return versionType;
    }
}

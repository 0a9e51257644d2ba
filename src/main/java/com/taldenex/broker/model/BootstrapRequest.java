/*
 * Immutable bootstrap payload built through the Lombok builder. Every field is @NonNull, so
 * build() throws NullPointerException when any is unset, and Jackson writes brokerName as
 * agent_name and sharedKey as shared_key.
 */
package com.taldenex.broker.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@Builder
public class BootstrapRequest {

    @JsonProperty("agent_name")
    @NonNull
    private final String brokerName;
    @NonNull
    private final String version;
    @JsonProperty("shared_key")
    @NonNull
    private final String sharedKey;
    @NonNull
    private final List<Resource> resources;
    @NonNull
    private final Map<String, Map<String, String>> permissions;
}

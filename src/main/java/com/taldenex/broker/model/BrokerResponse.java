/*
 * Response model built through the Lombok builder or setters. Jackson writes several fields in
 * snake_case, and credential is excluded from toString so its value never appears in that string.
 */
package com.taldenex.broker.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
public class BrokerResponse {

    @JsonProperty("message_id")
    private String messageId;
    @JsonProperty("client_id")
    private String clientId;
    private String action;
    private BrokerStatus status;
    @ToString.Exclude
    private String credential;
    @JsonProperty("error_reason")
    private ErrorReason errorReason;
    @JsonProperty("error_detail")
    private String errorDetail;
}

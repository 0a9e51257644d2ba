package com.taldenex.broker.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Username and password for the MQTT connection. The password is excluded from toString so logging
 * this object does not print it.
 */
@Getter
@Setter
@ToString
public class MqttCredentials {

    @JsonProperty("username")
    private String username;

    @ToString.Exclude
    @JsonProperty("password")
    private String password;
}

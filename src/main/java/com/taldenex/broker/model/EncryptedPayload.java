/*
 * Wraps a single ciphertext string that Jackson maps to ciphertext_payload. create builds a filled
 * instance, while the no-arg constructor and setter leave it settable afterwards.
 */
package com.taldenex.broker.model;

import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor(access = PRIVATE)
@Getter
@Setter
@ToString
public class EncryptedPayload {

    @JsonProperty("ciphertext_payload")
    private String cipherText;

    public static EncryptedPayload create(String cipherText) {
        return new EncryptedPayload(cipherText);
    }
}

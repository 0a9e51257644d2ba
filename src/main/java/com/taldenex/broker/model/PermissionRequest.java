/*
 * Carries one permission request mapped from JSON with a few renamed keys, and derives file names
 * for its script from its own fields, caching them on first use.
 */
package com.taldenex.broker.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Objects;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@SuppressWarnings("unused")
public class PermissionRequest {

    private String name;

    @JsonProperty("permissionId")
    private String id;

    private String resourceType;

    private String action;

    @JsonProperty("isDraft")
    private boolean draft;

    private String scriptUrl;

    private int version;

    private String hash;

    @JsonProperty("timeout")
    private int scriptTimeout;

    /**
     * Both names are derived and cached, so JsonIgnore keeps them out of JSON in either direction.
     */
    @ToString.Exclude
    @JsonIgnore
    private String filename;

    @ToString.Exclude
    @JsonIgnore
    private String draftFilename;

    /**
     * Builds the name once, e.g. type "db", name "main", id "7", action "checkout", version 2
     * gives "db-main-7-checkout-2". A null field prints as "null", and setters called later do not
     * refresh the cached value.
     */
    public String getFilename() {
        if (Objects.isNull(filename)) {
            filename = String.format("%s-%s-%s-%s-%s",
                    resourceType,
                    name,
                    id,
                    action,
                    version);
        }

        return filename;
    }

    /**
     * Appends "-draft" to the cached file name, e.g. "db-main-7-checkout-2-draft".
     */
    public String getDraftFilename() {
        if (Objects.isNull(draftFilename)) {
            draftFilename = getFilename() + "-draft";
        }
        return draftFilename;
    }
}

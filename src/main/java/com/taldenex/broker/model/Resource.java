/*
 * Plain holder of a resource's name, type, multi-valued labels and string parameters, built either
 * through the static create factory or through the no-arg constructor and setters.
 */
package com.taldenex.broker.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@Getter
@ToString
@Setter
@NoArgsConstructor
public class Resource {
    private String name;
    private String type;
    private Map<String, List<String>> labels;
    private Map<String, String> parameters;

    private Resource(String name, String type, Map<String, List<String>> labels, Map<String, String> parameters) {
        this.name = name;
        this.type = type;
        this.labels = labels;
        this.parameters = parameters;
    }

    /**
     * Stores the given maps by reference without copying them, so later changes to them show
     * through.
     */
    public static Resource create(String name, String type, Map<String, List<String>> labels, Map<String, String> parameters) {
        return new Resource(name, type, labels, parameters);
    }
}

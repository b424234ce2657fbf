/*
 * Transport protocols, each tied to a lowercase scheme name, with lookup by that name.
 */
package com.dalverix.repoconnector.model;

import java.util.HashMap;
import java.util.Map;

public enum ProtocolType {
    HTTP("http"),
    HTTPS("https"),
    SSH("ssh");

    /**
     * Filled once in the static initializer, which runs after every constant has been constructed.
     */
    private static final Map<String, ProtocolType> types;
    static {
        types = new HashMap<>();
        for (ProtocolType type : ProtocolType.values()) {
            types.put(type.getName(), type);
        }
    }

    private String name;

    ProtocolType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static ProtocolType getType(String name) {
        // Exact, case-sensitive match: "https" gives HTTPS, while "HTTPS", unknown names and null
        // give null.
        return types.get(name);
    }

}

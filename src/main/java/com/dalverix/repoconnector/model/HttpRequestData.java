/*
 * Holds one HTTP request's context, parameter and header multimaps, and body. Getters return the
 * first value stored for a name. equals and hashCode are reflective over all four fields.
 */
package com.dalverix.repoconnector.model;

import jakarta.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class HttpRequestData {
    private String context;
    private MultivaluedMap<String, String> parameters;
    private MultivaluedMap<String, String> headers;
    private String body;

    public HttpRequestData(String context, MultivaluedMap<String, String> parameters,
                           MultivaluedMap<String, String> headers, String body) {
        this.context = context;
        this.parameters = parameters;
        this.headers = headers;
        this.body = body;
    }

    public String getContext() {
        return context;
    }

    /**
     * JAX-RS getFirst returns null when the name has no values.
     */
    public String getParameter(String name) {
        return parameters.getFirst(name);
    }
    
    /**
     * putSingle replaces every existing value for the name with this one. It changes the map given
     * to the constructor, which is stored as is, not copied.
     */
    public void setParameter(String name, String value) {
        parameters.putSingle(name,value);
    }

    public String getHeader(String name) {
        return headers.getFirst(name);
    }

    public String getBody() {
        return body;
    }

    @Override
    public int hashCode() {
        // The hash depends on the parameter map, so setParameter changes the hash of an instance
        // already held in a hash-based collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }
}

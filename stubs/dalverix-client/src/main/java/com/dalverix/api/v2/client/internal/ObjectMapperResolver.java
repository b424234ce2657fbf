// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.internal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import javax.ws.rs.ext.ContextResolver;

/**
 * JSON settings of the API clients: unknown fields are ignored, nulls are not sent, dates travel
 * as ISO-8601 strings in UTC (e.g. 2024-05-01T10:15:30.000Z; values without a zone are read as UTC).
 */
public class ObjectMapperResolver implements ContextResolver<ObjectMapper>
{
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setDateFormat(new StdDateFormat().withColonInTimeZone(true));

    @Override
    public ObjectMapper getContext(final Class<?> type)
    {
        return MAPPER;
    }
}

// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.internal;

import com.dalverix.api.v2.response.ResponseCode;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

/**
 * The API answers JSON as {"response": {"code": "SUCCESS", "data": {...}}}. For a successful
 * answer read into a Java type this hands only "data" (or {} when there is none) to the JSON
 * reader, so API methods declare the data type itself. Streams, strings, byte arrays and
 * non-JSON answers pass through untouched, as do error envelopes (read by the error handling).
 */
public class EnvelopeReaderInterceptor implements ReaderInterceptor
{
    @Override
    public Object aroundReadFrom(final ReaderInterceptorContext context) throws IOException
    {
        final Class<?> type = context.getType();
        final MediaType mediaType = context.getMediaType();
        if (type == String.class || type == byte[].class || InputStream.class.isAssignableFrom(type)
                || Reader.class.isAssignableFrom(type) || mediaType == null || !isJson(mediaType))
        {
            return context.proceed();
        }
        final byte[] body = context.getInputStream().readAllBytes();
        byte[] payload = body;
        if (body.length > 0)
        {
            final JsonNode root = ObjectMapperResolver.MAPPER.readTree(body);
            final JsonNode envelope = root == null ? null : root.get("response");
            if (envelope != null && envelope.isObject()
                    && ResponseCode.SUCCESS.name().equals(envelope.path("code").asText()))
            {
                final JsonNode data = envelope.get("data");
                payload = ObjectMapperResolver.MAPPER.writeValueAsBytes(
                        data == null || data.isNull() ? ObjectMapperResolver.MAPPER.createObjectNode() : data);
            }
        }
        context.setInputStream(new ByteArrayInputStream(payload));
        return context.proceed();
    }

    private static boolean isJson(final MediaType mediaType)
    {
        final String subtype = mediaType.getSubtype();
        return "json".equalsIgnoreCase(subtype) || subtype.toLowerCase().endsWith("+json");
    }
}

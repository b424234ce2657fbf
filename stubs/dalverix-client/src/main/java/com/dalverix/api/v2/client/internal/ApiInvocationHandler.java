// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.internal;

import com.dalverix.api.v2.client.auth.BearerAuthSecretFilter;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.exception.WebApplicationExceptionWrapper;

/**
 * Front of every built API client: runs default interface methods, ignores close(), forwards
 * annotated methods to the RESTEasy proxy and turns its HTTP errors into RestApiRuntimeException.
 * A 401 answer also makes the authenticator of the call fetch a new token on the next call.
 */
public class ApiInvocationHandler implements InvocationHandler
{
    private final Class<?> apiClass;
    private final Object restProxy;
    private final List<ClientRequestFilter> filters;

    public ApiInvocationHandler(final Class<?> apiClass, final Object restProxy, final List<ClientRequestFilter> filters)
    {
        this.apiClass = apiClass;
        this.restProxy = restProxy;
        this.filters = List.copyOf(filters);
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
    {
        if (method.getDeclaringClass() == Object.class)
        {
            switch (method.getName())
            {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "Dalverix API client for " + apiClass.getName();
            }
        }
        if (method.isDefault())
        {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        if ("close".equals(method.getName()) && method.getParameterCount() == 0)
        {
            return null;
        }
        try
        {
            return method.invoke(restProxy, args);
        }
        catch (InvocationTargetException e)
        {
            throw translate(method, e.getCause());
        }
    }

    private Throwable translate(final Method method, final Throwable failure)
    {
        final String call = apiClass.getSimpleName() + "." + method.getName();
        if (failure instanceof RestApiRuntimeException)
        {
            return failure;
        }
        if (failure instanceof ResponseProcessingException && failure.getCause() instanceof RestApiRuntimeException)
        {
            return failure.getCause();
        }
        if (failure instanceof WebApplicationException)
        {
            final WebApplicationException original = WebApplicationExceptionWrapper.unwrap((WebApplicationException) failure);
            final RestApiRuntimeException translated = ErrorResponses.toException(call, original.getResponse(), original);
            if (translated.getStatus() == 401)
            {
                filters.stream()
                       .filter(BearerAuthSecretFilter.class::isInstance)
                       .map(BearerAuthSecretFilter.class::cast)
                       .forEach(f -> f.getAuthenticator().invalidate());
            }
            return translated;
        }
        if (failure instanceof ProcessingException && !(failure instanceof ResponseProcessingException))
        {
            // No answer at all (refused connection, TLS failure, timeout): reported as an unavailable server.
            return ErrorResponses.toException(call, Response.status(Response.Status.SERVICE_UNAVAILABLE).build(), failure);
        }
        return failure;
    }
}

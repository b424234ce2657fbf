// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.client.internal;

import com.dalverix.api.v2.client.useragent.LibNameVersionHolder;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/** Sends the library name and version as User-Agent. */
public class UserAgentFilter implements ClientRequestFilter
{
    private final LibNameVersionHolder holder;

    public UserAgentFilter(final LibNameVersionHolder holder)
    {
        this.holder = holder != null ? holder : new LibNameVersionHolder(UserAgentFilter.class);
    }

    @Override
    public void filter(final ClientRequestContext requestContext)
    {
        requestContext.getHeaders().putSingle(HttpHeaders.USER_AGENT, holder.getUserAgent());
    }
}

/*
 * Turns a project's credentials into authenticated Dalverix API clients. Callers pass an
 * AuthenticationConfig, or a RepositoryKey that is first resolved to one through
 * ProjectAuthenticationDataProvider. getApi checks that the credentials are present and match the
 * configured patterns, wraps a cached Authenticator in a bearer filter, and asks the relevant API
 * factory to build the client. Every client shares the ClientFactory and ClientConfiguration built
 * in the constructor, so the authenticator is the only per-credential state. getFileApi pairs a
 * Files API and a file translation API for the same credentials into a FilesApiClient that also
 * carries the retry template.
 */
package com.dalverix.repoconnector.services.integration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dalverix.api.files.v2.FilesApiFactory;
import com.dalverix.api.locales.v2.LocalesApi;
import com.dalverix.api.locales.v2.LocalesApiFactory;
import com.dalverix.api.v2.authentication.AuthenticationApiFactory;
import com.dalverix.api.v2.client.ApiFactory;
import com.dalverix.api.v2.client.ClientConfiguration;
import com.dalverix.api.v2.client.ClientFactory;
import com.dalverix.api.v2.client.DefaultClientConfiguration;
import com.dalverix.api.v2.client.auth.Authenticator;
import com.dalverix.api.v2.client.auth.BearerAuthSecretFilter;
import com.dalverix.api.v2.client.useragent.LibNameVersionHolder;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.CredentialsInvalidException;
import com.dalverix.repoconnector.services.integration.fts.FileTranslationApiFactory;
import com.dalverix.repoconnector.services.vcs.data.AuthenticationConfig;
import com.dalverix.repoconnector.services.vcs.data.ProjectAuthenticationDataProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;

/**
 * Builds Dalverix API clients for a set of project credentials. The base URL and HTTP settings
 * are fixed once at construction; only the authenticators vary, and they are cached per user
 * identifier and token secret.
 */
@Service
public class ApiClientFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiClientFactory.class);
    /**
     * These three patterns are applied with String.matches, so a project id, user identifier or
     * token secret must match the whole pattern, not just contain a match.
     */
    private final String projectIdPattern;
    private final String userIdentifierPattern;
    private final String tokenSecretPattern;
    private final String dalverixApiHost;
    private final ProjectAuthenticationDataProvider projectAuthProvider;
    /**
     * Keyed by user identifier and token secret. Entries expire a fixed number of hours after they
     * are written (default 4), so a cached authenticator is replaced at least that often.
     */
    private final Cache<Pair<String, String>, Authenticator> authenticatorCache;
    /**
     * This single client factory is shared by the three API factories below and by each
     * authenticator's authentication API.
     */
    private final ClientFactory clientFactory;
    private final FilesApiFactory filesApiFactory;
    private final LocalesApiFactory localesApiFactory;
    private final FileTranslationApiFactory fileTranslationApiFactory;
    private final ClientConfiguration configuration;
    private final RetryTemplate retryTemplate;

    /**
     * A negative tokenCacheExpirationHours makes CacheBuilder.expireAfterWrite throw
     * IllegalArgumentException, so the bean fails to start.
     */
    @Autowired
    public ApiClientFactory(final ProjectAuthenticationDataProvider projectAuthProvider,
                            final LibNameVersionHolder libNameVersionHolder,
                            final HttpClientConfigurationFactory httpClientConfigurationFactory,
                            final RetryTemplate retryTemplate,
                            @Value("${dalverix.apiHost:api.dalverix.com}") final String dalverixApiHost,
                            @Value("${dalverix.projectIdPattern}") final String projectIdPattern,
                            @Value("${dalverix.userIdentifierPattern}") final String userIdentifierPattern,
                            @Value("${dalverix.tokenSecretPattern}") final String tokenSecretPattern,
                            @Value("${dalverix.tokenCacheExpirationHours:4}") final Long tokenCacheExpirationHours)

    {
        this.dalverixApiHost = dalverixApiHost;
        this.projectAuthProvider = projectAuthProvider;
        this.projectIdPattern = projectIdPattern;
        this.userIdentifierPattern = userIdentifierPattern;
        this.tokenSecretPattern = tokenSecretPattern;
        this.retryTemplate = retryTemplate;
        // No maximum size is set, so the cache keeps one entry per distinct user identifier and
        // secret pair until that entry expires.
        this.authenticatorCache = CacheBuilder.newBuilder()
                                              .expireAfterWrite(tokenCacheExpirationHours, TimeUnit.HOURS)
                                              .build();

        clientFactory = new ClientFactory();
        filesApiFactory = new FilesApiFactory(clientFactory);
        localesApiFactory = new LocalesApiFactory(clientFactory);
        // fileTranslationApiFactory builds the FileTranslationApi that FilesApiClient uses for
        // generation requests.
        fileTranslationApiFactory = new FileTranslationApiFactory(clientFactory);

        // Must stay after the dalverixApiHost assignment, because apiURL() reads that field. The
        // HTTP configuration, including proxy settings, is captured here once and reused by every
        // client this factory builds.
        configuration = DefaultClientConfiguration.builder()
                                                  .baseUrl(apiURL())
                                                  .libNameVersionHolder(libNameVersionHolder)
                                                  .httpClientConfiguration(httpClientConfigurationFactory.createHttpClientConfiguration())
                                                  .build();
    }

    /**
     * Throws CredentialsInvalidException from getApi when authData is null or fails validation.
     */
    public LocalesApi getLocalesApi(final AuthenticationConfig authData) throws CredentialsInvalidException
    {
        return getApi(localesApiFactory, authData);
    }

    public FilesApiClient getFileApi(final RepositoryKey repositoryKey) throws CredentialsInvalidException
    {
        // If the provider returns null for this repository, the overload below passes that null to
        // getApi, which rejects it with CredentialsInvalidException.
        return getFileApi(projectAuthProvider.getProjectAuthenticationData(repositoryKey));
    }

    public FilesApiClient getFileApi(final AuthenticationConfig authData) throws CredentialsInvalidException
    {
        // Each API gets its own bearer filter, but both come from getAuthenticator with the same
        // key and so normally share one cached authenticator. If the first getApi call throws,
        // neither API is built.
        return new FilesApiClient(retryTemplate,
                                  getApi(filesApiFactory, authData),
                                  getApi(fileTranslationApiFactory, authData),
                                  authData.getProjectId());
    }

    private <T> T getApi(final ApiFactory<T> factory, final AuthenticationConfig authData) throws CredentialsInvalidException
    {
        // This null check must come before the field reads below, which would otherwise throw
        // NullPointerException.
        if (null == authData)
        {
            throw new CredentialsInvalidException("Project credentials are not provided");
        }
        // The isBlank checks run first, so a null field short-circuits the expression before
        // matches could be called on it. A project id made only of spaces fails isBlank, while a
        // non-blank value that differs from projectIdPattern fails matches; both cases give the
        // same "Bad project credentials" error.
        if (StringUtils.isBlank(authData.getProjectId())
                || StringUtils.isBlank(authData.getUserIdentifier())
                || StringUtils.isBlank(authData.getTokenSecret())
                || !authData.getProjectId().matches(projectIdPattern)
                || !authData.getUserIdentifier().matches(userIdentifierPattern)
                || !authData.getTokenSecret().matches(tokenSecretPattern))
        {
            throw new CredentialsInvalidException("Bad project credentials");
        }

        Authenticator authenticator = getAuthenticator(authData.getUserIdentifier(), authData.getTokenSecret());
        // A new filter is created for each client, each wrapping the shared authenticator.
        BearerAuthSecretFilter bearerAuthSecretFilter = new BearerAuthSecretFilter(authenticator);
        return factory.buildApi(bearerAuthSecretFilter, configuration);
    }

    private Authenticator createAuthenticator(final String userId, final String tokenSecret)
    {
        // The authenticator's own authentication API is built with the shared configuration and no
        // bearer filter.
        return new Authenticator(userId,
                                 tokenSecret,
                                 new AuthenticationApiFactory(clientFactory).buildApi(configuration));
    }

    private Authenticator getAuthenticator(final String userId, final String tokenSecret)
    {
        try
        {
            // Cache.get with a loader builds the authenticator only when no live entry exists for
            // the key. Because the key includes the secret, a new secret for the same user gets a
            // separate entry instead of reusing the old authenticator.
            return authenticatorCache.get(ImmutablePair.of(userId, tokenSecret), () -> createAuthenticator(userId, tokenSecret));
        }
        catch (ExecutionException e)
        {
            // Checked exceptions from the loader arrive as ExecutionException, and this branch
            // falls back to an uncached authenticator. Guava wraps unchecked loader exceptions in
            // UncheckedExecutionException, which is not caught here. Only the user id is logged,
            // not the secret.
            LOGGER.error("Failed to obtain token provider from cache by key {}", userId, e);
            return createAuthenticator(userId, tokenSecret);
        }
    }

    private URL apiURL()
    {
        try
        {
            return new URL("https://" + dalverixApiHost);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException("Can't find Api Gateway on Eureka", e);
        }
    }
}

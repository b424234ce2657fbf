/*
 * Starts a small Spring context from configuration text through ConfigContext.of and checks how
 * its repositories list is read. The first test builds keys with RepositoryFactory.getKeyFromUrl
 * and compares them with the keys RepositoryDataProvider reports. It then looks settings up by key
 * and branch, and publishes PushRequestVoteEvent to see which pushes get a vote. The second test
 * shows that two kinds of entry stop the context from starting: a URL that none of the protocol
 * beans takes, and two URLs that end up as the same key.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.codahale.metrics.MetricRegistry;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.ConfigurationException;
import com.dalverix.repoconnector.services.beanstalkapp.BeanstalkappSSHProtocol;
import com.dalverix.repoconnector.services.event.PushRequestVoteEvent;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;
import com.dalverix.repoconnector.services.vcs.RepositoryFactoryImpl;
import com.dalverix.repoconnector.services.vcs.data.ConfigRepositoryDataProviderImpl;
import com.dalverix.repoconnector.services.vcs.data.RepositoryDataProvider;
import com.dalverix.repoconnector.services.vcs.git.GitHttpBasicAuthProtocol;
import com.dalverix.repoconnector.services.vcs.git.GitRepositoryProtocol;
import com.dalverix.repoconnector.services.vcs.svn.SvnRepositoryProtocol;

/**
 * The "repositories" configuration read at start: each URL resolves through the protocol beans of
 * vcs.protocols to a repository key, and a key of any branch of that repository finds its settings.
 */
class RepositoryConfigurationTest {

    /**
     * The beans each context is built from: the metric registry, the factory, the provider that
     * reads the configuration, and the four protocol beans that turn a URL into a key.
     */
    private static final Class<?>[] BEANS = {MetricRegistry.class, RepositoryFactoryImpl.class, ConfigRepositoryDataProviderImpl.class,
            GitHttpBasicAuthProtocol.class, BeanstalkappSSHProtocol.class, GitRepositoryProtocol.class, SvnRepositoryProtocol.class};
    private static final String SVN_URL = "http://svn.example.com:8080/svn/docs";

    /**
     * Builds one entry of the repositories list, using the alias as the projectId as well. extra
     * goes in unchanged between the url field and the dalverixProject block, so callers end any
     * non-empty extra with a comma. For alias docs, type SVN and an empty extra, the entry reads {
     * alias = docs, type = SVN, url = "…",  dalverixProject { projectId = docs, … } }.
     */
    private static String repository(String alias, String type, String url, String extra) {
        return "{ alias = " + alias + ", type = " + type + ", url = \"" + url + "\", " + extra
                + " dalverixProject { projectId = " + alias + ", userIdentifier = u, tokenSecret = s } }\n";
    }

    /**
     * Publishes a vote event for a push on the key and reports whether any listener voted for it.
     * Reading isVoted right after publishEvent relies on the listeners running during that call.
     */
    private static boolean pushAccepted(ApplicationContext context, RepositoryKey key) {
        PushRequestVoteEvent event = new PushRequestVoteEvent(context, new HttpRequestData("github", null, null, null),
                                                              new PushImportRequest(key, "app", "1"), PushRequestVoteEvent.Source.GITHUB);
        context.publishEvent(event);
        return event.isVoted();
    }

    @Test
    void configuredUrlsResolveToKeysThatFindTheirRepositoryForAnyBranch() {
        // Two repositories. One is git, reached over https with a user part, whose branches rule
        // admits release/ branches only. The other is SVN with no extra settings.
        String configuration = "repositories = ["
                + repository("app", "GIT", "https://deploy@git.example.com/org/app.git",
                             "branches = \"release/.*\", userPassword { user = u, password = p },")
                + repository("docs", "SVN", SVN_URL, "") + "]";
        // try-with-resources closes the context even when an assertion fails inside.
        try (AnnotationConfigApplicationContext context = ConfigContext.of(configuration, BEANS)) {
            RepositoryFactory factory = context.getBean(RepositoryFactory.class);
            RepositoryDataProvider provider = context.getBean(RepositoryDataProvider.class);

            // the scp-like SSH form of the configured https URL, for one branch
            RepositoryKey release = factory.getKeyFromUrl(RepositoryType.GIT, "git@git.example.com:org/app.git", "release/1");
            // An SVN key built without a branch; the set comparison below needs it to equal the
            // key the provider made for the configured SVN URL.
            RepositoryKey docs = factory.getKeyFromUrl(RepositoryType.SVN, SVN_URL, null);
            // Passing means two things. The key made from the SSH form with branch release/1
            // equals the key the provider made from the https entry, and getRepositoryKeys holds
            // no other keys.
            assertEquals(Set.of(release, docs), Set.copyOf(provider.getRepositoryKeys()));
            assertEquals("app", factory.getProjectData(release).getAlias());
            // USER_PASSWORD comes from the userPassword block that the app entry carries in its
            // extra settings.
            assertEquals(AuthenticationType.USER_PASSWORD, provider.getRepositoryData(release).getAuthenticationType());
            // The docs key moved to branch trunk still finds the docs entry, whose projectId the
            // repository helper set to the alias.
            assertEquals("docs", provider.getProjectAuthenticationData(docs.cloneForBranch("trunk")).getProjectId());

            // the same URL as a git repository is another, unknown repository
            RepositoryKey unknown = factory.getKeyFromUrl(RepositoryType.GIT, SVN_URL, null);
            // The same URL read as GIT gives a key with no entry, and a lookup with it throws
            // instead of answering.
            assertThrows(ConfigurationException.class, () -> provider.getProjectData(unknown));

            // a push is taken for a configured repository on a branch its rule allows
            assertTrue(pushAccepted(context, release));
            // main does not match release/.*, so there is no vote even though the repository is
            // configured.
            assertFalse(pushAccepted(context, release.cloneForBranch("main")));
            // A branch the rule would allow is not enough: the repository behind unknown has no
            // entry.
            assertFalse(pushAccepted(context, unknown.cloneForBranch("release/1")));
        }
    }

    @Test
    void anUnsupportedOrDuplicateUrlFailsTheStart() {
        BeanCreationException unsupported = assertThrows(BeanCreationException.class, () -> ConfigContext.of(
                "repositories = [" + repository("app", "GIT", "file:///srv/git/app.git", "") + "]", BEANS));
        assertTrue(unsupported.getMostSpecificCause().getMessage().startsWith("Unsupported repository url"), unsupported::toString);

        // The https and ssh forms of the same host and path give one key, so a second entry under
        // another alias still collides.
        BeanCreationException duplicate = assertThrows(BeanCreationException.class, () -> ConfigContext.of(
                "repositories = [" + repository("app", "GIT", "https://git.example.com/org/app.git", "")
                + repository("copy", "GIT", "ssh://git@git.example.com/org/app.git", "") + "]", BEANS));
        assertTrue(duplicate.getMostSpecificCause().getMessage().startsWith("Duplicate key"), duplicate::toString);
    }
}

/*
 * Loads per-repository settings from the repositories list of the injected Typesafe Config once at
 * startup and serves them by RepositoryKey. init first reads root-level defaults. Then, for each
 * entry, it resolves a key through RepositoryFactory, builds connection credentials, project
 * settings and project credentials, checks the alias, and stores the three together as a triple.
 * The getters look that triple up and throw ConfigurationException for unknown keys. As a
 * PushRequestVoteEvent listener it votes whether a push targets a configured repository whose
 * project settings accept the pushed branch.
 */
package com.dalverix.repoconnector.services.vcs.data;

import com.dalverix.api.files.v2.pto.RetrievalType;
import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.model.RetrievalTriggerType;
import com.dalverix.repoconnector.services.ConfigurationException;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.event.PushRequestVoteEvent;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;
import com.dalverix.repoconnector.services.vcs.data.authentication.AbstractAuthenticationBuilder;
import com.dalverix.repoconnector.services.vcs.data.authentication.HTTPAuthenticationBuilder;
import com.dalverix.repoconnector.services.vcs.data.authentication.OAuthAccessTokenAuthenticationBuilder;
import com.dalverix.repoconnector.services.vcs.data.authentication.PersonalTokenAuthenticationBuilder;
import com.dalverix.repoconnector.services.vcs.data.authentication.SSHKeyAuthenticationBuilder;
import com.dalverix.repoconnector.services.vcs.data.authentication.UserPasswordAuthenticationBuilder;
import com.typesafe.config.Config;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class ConfigRepositoryDataProviderImpl implements RepositoryDataProvider, ApplicationListener<PushRequestVoteEvent> {

    /**
     * Upper bound checked in init: a 240-character alias is accepted, a 241-character one throws
     * ServiceException, and blank aliases are rejected as well.
     */
    private static final int MAX_ALIAS_LENGTH = 240;

    /**
     * Paths below are relative to one entry of the repositories list; dotted ones such as
     * layout.trunkFolder address a nested object inside that entry.
     */
    private static final String ALIAS_CONFIG_PATH = "alias";
    private static final String REPOSITORY_URL_CONFIG_PATH = "url";
    private static final String REPOSITORY_TYPE_CONFIG_PATH = "type";

    /**
     * Nested object holding the project id, user identifier and token secret; all three feed
     * AuthenticationConfig, and the id is read a second time for ProjectData.
     */
    private static final String PROJECT_CONFIG_PATH = "dalverixProject";
    private static final String PROJECT_ID_CONFIG_PATH = "projectId";
    private static final String PROJECT_USER_IDENTIFIER_CONFIG_PATH = "userIdentifier";
    private static final String PROJECT_TOKEN_SECRET_CONFIG_PATH = "tokenSecret";

    private static final String RESOURCES_CONFIG_CONFIG_PATH = "resourcesConfig";
    private static final String SERVER_RESOURCES_CONFIG_CONFIG_PATH = "serverResourcesConfig";
    private static final String BRANCHES_CONFIG_PATH = "branches";
    private static final String POLLING_SCHEDULE_CONFIG_PATH = "pollingSchedule";
    private static final String CLEAN_BRANCHES_SCHEDULE = "purgeBranchesSchedule";
    private static final String LAYOUT_TRUNK_FOLDER_CONFIG_PATH = "layout.trunkFolder";
    private static final String LAYOUT_BRANCHES_FOLDER_CONFIG_PATH = "layout.branchesFolder";
	private static final String NAMESPACE_CONFIG_PATH = "namespace";
    /**
     * These three paths, plus purgeBranchesSchedule and cloneSingleBranch, are looked up twice: at
     * the configuration root for defaults in init, and in each repository entry, where a value
     * overrides the root one.
     */
    private static final String RETRIEVAL_TRIGGER_TYPE_CONFIG_PATH = "downloadTranslations.trigger";
    private static final String RETRIEVAL_TYPE_CONFIG_PATH = "downloadTranslations.retrievalType";
    private static final String INCLUDE_ORIGINAL_STRINGS_CONFIG_PATH = "downloadTranslations.includeOriginalStrings";
    private static final String OUTDATED_BRANCHES_DAYS = "outdatedBranchesDays";
    private static final String POST_CHECKOUT_HOOK = "postCheckoutHook";
    private static final String PRE_COMMIT_HOOK = "preCommitHook";
    private static final String CLONE_SINGLE_BRANCH_CONFIG_PATH = "cloneSingleBranch";

    private static Logger logger = LoggerFactory.getLogger(ConfigRepositoryDataProviderImpl.class);

    /**
     * Filled only by init, with one entry per distinct RepositoryKey; left is connection
     * credentials, middle is project settings, right is project credentials.
     */
    private Map<RepositoryKey, Triple<AuthenticationData, ProjectData, AuthenticationConfig>> repositoryData =
            new HashMap<>();

    /**
     * Ordered list: configToAuthenticationData uses the first builder whose isApplicable accepts
     * the entry, so position sets priority.
     */
    private final List<AbstractAuthenticationBuilder> authenticationBuilders = new ArrayList<>();

    @Autowired
    private RepositoryFactory repositoryFactory;

    @Autowired
    private Config configuration;

    @PostConstruct
    public void init() throws ServiceException {

        // The order of these adds is the order of precedence, so an entry that several builders
        // accept is handled by the earliest one, OAuth access token first and SSH key last.
        this.authenticationBuilders.add(new OAuthAccessTokenAuthenticationBuilder());
        this.authenticationBuilders.add(new PersonalTokenAuthenticationBuilder());
        this.authenticationBuilders.add(new UserPasswordAuthenticationBuilder());
        this.authenticationBuilders.add(new HTTPAuthenticationBuilder());
        this.authenticationBuilders.add(new SSHKeyAuthenticationBuilder());

        logger.info("Repository configurations are reading...");

        // getConfigList throws if the root path repositories is missing or is not a list of
        // objects, which aborts init.
        List<? extends Config> repositoriesConfig = configuration.getConfigList("repositories");

        Set<String> aliases = new HashSet<>();

        // set default values
        RetrievalTriggerType defaultTriggerType = RetrievalTriggerType.COMPLETED;
        RetrievalType defaultRetrievalType = RetrievalType.PUBLISHED;
        boolean defaultIncludeOriginalStrings = false;
        // An empty schedule is the fallback when purgeBranchesSchedule is absent at the root;
        // entries without their own value inherit it.
        String defaultCleanBranchesSchedule = "";
        boolean defaultCloneSingleBranch = false;
        // Enum names must match the constant exactly, case included; valueOf throws
        // IllegalArgumentException otherwise, failing init.
        if (configuration.hasPath(RETRIEVAL_TRIGGER_TYPE_CONFIG_PATH)) {
            defaultTriggerType = RetrievalTriggerType.valueOf(configuration.getString(RETRIEVAL_TRIGGER_TYPE_CONFIG_PATH));
        }
        if (configuration.hasPath(RETRIEVAL_TYPE_CONFIG_PATH)) {
            defaultRetrievalType = RetrievalType.valueOf(configuration.getString(RETRIEVAL_TYPE_CONFIG_PATH));
        }
        if (configuration.hasPath(INCLUDE_ORIGINAL_STRINGS_CONFIG_PATH)) {
            defaultIncludeOriginalStrings = configuration.getBoolean(INCLUDE_ORIGINAL_STRINGS_CONFIG_PATH);
        }
        if (configuration.hasPath(CLEAN_BRANCHES_SCHEDULE)) {
            defaultCleanBranchesSchedule = configuration.getString(CLEAN_BRANCHES_SCHEDULE);
        }
        if (configuration.hasPath(CLONE_SINGLE_BRANCH_CONFIG_PATH)) {
            defaultCloneSingleBranch = configuration.getBoolean(CLONE_SINGLE_BRANCH_CONFIG_PATH);
        }

        // Any exception thrown in this loop escapes init, so one bad entry stops the whole bean
        // from starting.
        for (Config repositoryConfig : repositoriesConfig) {

            RepositoryType type = RepositoryType.valueOf(repositoryConfig.getString(REPOSITORY_TYPE_CONFIG_PATH));
            // The third argument is null here; a null result means RepositoryFactory did not
            // recognise the url for the given type.
            RepositoryKey repositoryKey = repositoryFactory.getKeyFromUrl(type, repositoryConfig.getString(REPOSITORY_URL_CONFIG_PATH), null);

            if (null == repositoryKey) {
                throw new ServiceException("Unsupported repository url: " + repositoryConfig.getString(REPOSITORY_URL_CONFIG_PATH));
            }
            // Two entries whose urls resolve to the same key are rejected, rather than the later
            // one silently replacing the earlier in the map.
            if (repositoryData.containsKey(repositoryKey)) {
                throw new ServiceException("Duplicate key for repository url: " + repositoryConfig.getString(REPOSITORY_URL_CONFIG_PATH));
            }

            // Credentials and settings are built before the alias check, so a missing or malformed
            // setting surfaces first even when the alias is also invalid.
            AuthenticationData authData = configToAuthenticationData(repositoryConfig);
            ProjectData projectData = configToProjectData(repositoryConfig, defaultTriggerType, defaultRetrievalType,
                    defaultIncludeOriginalStrings, defaultCleanBranchesSchedule, defaultCloneSingleBranch);
            AuthenticationConfig projectAuthenticationData = configToProjectAuthenticationData(repositoryConfig);
            String alias = projectData.getAlias();

            if (StringUtils.isBlank(alias) || MAX_ALIAS_LENGTH < alias.length()) {
                throw new ServiceException("Repository alias " + alias + " is incorrect");
            }
            // A repeated alias only logs a warning and the entry is still stored, because
            // uniqueness is enforced on the key, not on the alias.
            if (aliases.contains(alias)) {
                logger.warn("Duplicated aliase {} for repository {}", alias, repositoryKey);
            }
            aliases.add(alias);

            // ImmutableTriple fixes the three references; the objects inside stay as mutable as
            // their own classes allow.
            repositoryData.put(
                    repositoryKey,
                    new ImmutableTriple<>(authData, projectData, projectAuthenticationData)
            );

            logger.info("Repository {} are added, alias {}, project {}, auth type {}", repositoryKey, alias,
                    projectData.getProjectId(), authData.getAuthenticationType());
        }

        logger.info("Repository configurations are read successfully. There are {} repositories", repositoryData.size());
    }

    @Override
    public AuthenticationData getRepositoryData(RepositoryKey repositoryKey) {
        // Each of the three accessors delegates to getRepositoryConfig, so an unconfigured key
        // throws rather than returning null.
        return getRepositoryConfig(repositoryKey).getLeft();
    }

    @Override
    public ProjectData getProjectData(RepositoryKey repositoryKey) {
        return getRepositoryConfig(repositoryKey).getMiddle();
    }

    @Override
    public AuthenticationConfig getProjectAuthenticationData(RepositoryKey repositoryKey) {
        return getRepositoryConfig(repositoryKey).getRight();
    }

    private Triple<AuthenticationData, ProjectData, AuthenticationConfig> getRepositoryConfig(RepositoryKey repositoryKey) {
        // ConfigurationException leaves methods that declare no throws clause, so it is unchecked
        // and reaches callers of the interface getters directly.
        if (!repositoryData.containsKey(repositoryKey)) {
            logger.error("Can't find repository for repositoryKey: {}", repositoryKey);
            throw new ConfigurationException("Repository configuration is not found for repositoryKey: " + repositoryKey);
        }
        return repositoryData.get(repositoryKey);
    }

    @Override
    public Collection<RepositoryKey> getRepositoryKeys() {
        // Returns a copy so callers cannot change the map's key set; the order follows HashMap
        // iteration and is unspecified.
        return new ArrayList<>(repositoryData.keySet());
    }

    @Override
    public void onApplicationEvent(PushRequestVoteEvent event) {

        RepositoryKey repositoryKey = event.getPushData().getRepositoryKey();
        // containsKey is tested first so that an unknown repository yields a false vote instead of
        // getRepositoryConfig throwing inside the listener; for a known repository, the branch
        // carried by the key is judged by isBranchSuitable.
        final boolean result = repositoryData.containsKey(repositoryKey)
                && getRepositoryConfig(repositoryKey).getMiddle().isBranchSuitable(repositoryKey.getBranch());

        event.vote(result);

        // The guard keeps the request context from being fetched when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Repository url is checked for {} request, result {}", event.getRequestData().getContext(), result);
        }
    }

    private AuthenticationData configToAuthenticationData(Config repositoryConfig) {
        AuthenticationData data = new AuthenticationData();

        // Exactly one builder is applied at most; if none accepts the entry, the
        // AuthenticationData is returned as freshly constructed, with nothing set on it.
        for (AbstractAuthenticationBuilder authenticationBuilder : authenticationBuilders) {
            if (authenticationBuilder.isApplicable(repositoryConfig)) {
                authenticationBuilder.apply(repositoryConfig, data);
                break;
            }
        }

        return data;
    }

    private ProjectData configToProjectData(Config repositoryConfig, RetrievalTriggerType defaultTriggerType,
                                            RetrievalType defaultRetrievalType, boolean defaultIncludeOriginalStrings,
                                            String defaultCleanBranchesSchedule, boolean defaultCloneSingleBranch) {

        ProjectData data = new ProjectData();

        // alias is required: getString throws if the entry lacks it, before the blank and length
        // checks in init can run.
        data.setAlias(repositoryConfig.getString(ALIAS_CONFIG_PATH));
        // dalverixProject.projectId is required. getConfig and getString throw if it is missing,
        // which fails startup.
        data.setProjectId(repositoryConfig.getConfig(PROJECT_CONFIG_PATH).getString(PROJECT_ID_CONFIG_PATH));

        // Optional settings from here on are set only when present, otherwise ProjectData keeps
        // its own default; only the five with a root-level default have an else branch.
        if (repositoryConfig.hasPath(BRANCHES_CONFIG_PATH)) {
            data.setBranch(repositoryConfig.getString(BRANCHES_CONFIG_PATH));
        }

        if (repositoryConfig.hasPath(POLLING_SCHEDULE_CONFIG_PATH)) {
            data.setPollingSchedule(repositoryConfig.getString(POLLING_SCHEDULE_CONFIG_PATH));
        }

        if (repositoryConfig.hasPath(SERVER_RESOURCES_CONFIG_CONFIG_PATH)) {
            data.setServerResourcesConfig(repositoryConfig.getString(SERVER_RESOURCES_CONFIG_CONFIG_PATH));
        }

        if (repositoryConfig.hasPath(RESOURCES_CONFIG_CONFIG_PATH)) {
            data.setResourcesConfig(repositoryConfig.getString(RESOURCES_CONFIG_CONFIG_PATH));
        }

        if (repositoryConfig.hasPath(LAYOUT_TRUNK_FOLDER_CONFIG_PATH)) {
            data.setTrunkFolder(repositoryConfig.getString(LAYOUT_TRUNK_FOLDER_CONFIG_PATH));
        }

        if (repositoryConfig.hasPath(LAYOUT_BRANCHES_FOLDER_CONFIG_PATH)) {
            data.setBranchesFolder(repositoryConfig.getString(LAYOUT_BRANCHES_FOLDER_CONFIG_PATH));
        }

        // namespace is read as a boolean, so a value Typesafe Config cannot convert to one throws.
        if (repositoryConfig.hasPath(NAMESPACE_CONFIG_PATH)) {
            data.setNamespace(repositoryConfig.getBoolean(NAMESPACE_CONFIG_PATH));
        }
        
        // Example: the root sets downloadTranslations.trigger and this entry does not, so the root
        // value is used; if neither sets it, COMPLETED from init applies.
        if (repositoryConfig.hasPath(RETRIEVAL_TRIGGER_TYPE_CONFIG_PATH)) {
            data.setRetrievalTriggerType(RetrievalTriggerType.valueOf(repositoryConfig.getString(RETRIEVAL_TRIGGER_TYPE_CONFIG_PATH)));
        }
        else {
            data.setRetrievalTriggerType(defaultTriggerType);
        }

        if (repositoryConfig.hasPath(RETRIEVAL_TYPE_CONFIG_PATH)) {
            data.setRetrievalType(RetrievalType.valueOf(repositoryConfig.getString(RETRIEVAL_TYPE_CONFIG_PATH)));
        }
        else {
            data.setRetrievalType(defaultRetrievalType);
        }

        if (repositoryConfig.hasPath(INCLUDE_ORIGINAL_STRINGS_CONFIG_PATH)) {
            data.setIncludeOriginalStrings(repositoryConfig.getBoolean(INCLUDE_ORIGINAL_STRINGS_CONFIG_PATH));
        }
        else {
            data.setIncludeOriginalStrings(defaultIncludeOriginalStrings);
        }

        if (repositoryConfig.hasPath(CLEAN_BRANCHES_SCHEDULE)) {
            data.setCleanBranchesSchedule(repositoryConfig.getString(CLEAN_BRANCHES_SCHEDULE));
        } else {
            data.setCleanBranchesSchedule(defaultCleanBranchesSchedule);
        }

        if (repositoryConfig.hasPath(OUTDATED_BRANCHES_DAYS)) {
            // outdatedBranchesDays is stored as a string; nothing in this class parses it as a
            // number.
            data.setOutdatedBranchesDays(repositoryConfig.getString(OUTDATED_BRANCHES_DAYS));
        }

        if (repositoryConfig.hasPath(POST_CHECKOUT_HOOK)) {
            data.setPostCheckOutHook(repositoryConfig.getString(POST_CHECKOUT_HOOK));
        }

        if (repositoryConfig.hasPath(PRE_COMMIT_HOOK)) {
            data.setPreCommitHook(repositoryConfig.getString(PRE_COMMIT_HOOK));
        }

        // Same override rule as the retrieval settings: the entry's value if present, else the
        // root value, else false.
        if (repositoryConfig.hasPath(CLONE_SINGLE_BRANCH_CONFIG_PATH)) {
            data.setCloneSingleBranch(repositoryConfig.getBoolean(CLONE_SINGLE_BRANCH_CONFIG_PATH));
        } else {
            data.setCloneSingleBranch(defaultCloneSingleBranch);
        }

        return data;
    }

    /**
     * All three dalverixProject fields are required. A missing one throws during init.
     */
    private AuthenticationConfig configToProjectAuthenticationData(Config repositoryConfig) {

        // getConfig is called once per field on the same block; if dalverixProject is absent, the
        // first call throws.
        AuthenticationConfig config = new AuthenticationConfig(
                repositoryConfig.getConfig(PROJECT_CONFIG_PATH).getString(PROJECT_ID_CONFIG_PATH),
                repositoryConfig.getConfig(PROJECT_CONFIG_PATH).getString(PROJECT_USER_IDENTIFIER_CONFIG_PATH),
                repositoryConfig.getConfig(PROJECT_CONFIG_PATH).getString(PROJECT_TOKEN_SECRET_CONFIG_PATH)
        );

        return config;
    }
}

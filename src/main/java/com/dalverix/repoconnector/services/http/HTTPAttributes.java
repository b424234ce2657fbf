/*
 * Shared string constants: keys for request, callback and configuration attributes, and the path
 * segments requests are routed by.
 */
package com.dalverix.repoconnector.services.http;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * HTTP Constants
 */
public interface HTTPAttributes {

    // Dalverix request attributes
    String PROJECT_ID_ATTRIBUTE = "projectId";

    String PROJECT_USER_IDENTIFIER_CONFIG_PATH = "userIdentifier";

    String PROJECT_TOKEN_SECRET_CONFIG_PATH = "tokenSecret";

    String RESOURCES_CONFIG_ATTRIBUTE = "resourcesConfig";

    // Dalverix callback attributes
    String CALLBACK_CODE_ATTRIBUTE = "code";

    String PAYLOAD_ATTRIBUTE = "payload";

    String DALVERIX_FILE_URI_ATTRIBUTE = "fileUri";

    String LOCALE_ATTRIBUTE = "locale";

    /********************************************
     * Routing rules
     ********************************************/
    String CONTEXT_PREFIX = "/";

    /**
     * Path that webhook requests are rewritten to before resource matching.
     */
    String PUSH_CONTEXT = "push";

    String AUTH_CALLBACK_CONTEXT = "callback";

    String HEALTH_CONTEXT = "health";

    String DB_CONTEXT = "db";

    String DALVERIX_CALLBACK_CONTEXT = "dalverix";

    String TASKS_CONTEXT = "tasks";

    String GITHUB_CONTEXT = "github";

    String BEANSTALKAPP_CONTEXT = "beanstalkapp";

    /**
     * Paths handled as VCS webhooks; each is compared exactly, in lower case, with the request
     * path.
     */
    Set<String> VCS_CONTEXTS = new HashSet<>(Arrays.asList(GITHUB_CONTEXT, BEANSTALKAPP_CONTEXT));

}

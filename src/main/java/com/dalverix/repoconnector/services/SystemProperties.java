/*
 * Shared keys for system properties, config paths, bean names and context entries. Interface
 * fields are implicitly public static final constants.
 */
package com.dalverix.repoconnector.services;

public interface SystemProperties {

    /**
     * AbstractService uses this as the placeholder name when it injects the configuration
     * directory.
     */
    String CONFIG_DIR_PROPERTY = "configurationDirectory";
    String LOGS_DIR_PROPERTY = "logs_directory";
    String CLIENT_QUEUE_DIR_PROPERTY = "queue_directory";
    String SYSTEM_QUEUE_DIR_PROPERTY = "sys_queue_directory";
    String CLIENT_DB_DIR_PROPERTY = "db_directory";
    String SYSTEM_DB_DIR_PROPERTY = "sys_db_directory";

    /**
     * Read as a list of repository entries, each with a type and a url, when push requests are
     * voted on.
     */
    String REPOSITORIES_CONFIG_PATH = "repositories";
    String HTTP_CONFIG_PATH = "http";
    String REPOSITORY_CONFIG_PATH = "vcs.protocols";

    String MANAGER_SOCKET_PORT = "manager.managePort";
    String MANAGER_SOCKET_HOST = "manager.manageHost";
    String MANAGER_SOCKET_EXIT_COMMAND = "exit";

    String EXTERNAL_CONFIGURATION_BEAN_NAME = "externalConfiguration";
    String EXTERNAL_PROPERTIES_BEAN_NAME = "externalProperties";
    String EXTERNAL_REPOSITORY_LISTENER_BEAN_NAME = "externalRepositoryListener";

    String PROJECTID_CONTEXT_ENTRY = "projectId";
    String REPOSITORY_KEY_CONTEXT_ENTRY = "repositoryKey";
    String IMPORT_TYPE_CONTEXT_ENTRY = "type";
    String COUNT_UNAUTHORIZED_STRINGS = "countUnauthorizedStrings";

    String WAIT_FOR_FTS_BUILD = "waitForFtsBuild";
    String FTS_FILE_TYPES = "ftsFileTypes";
    String FTS_GIVE_UP_MINUTES = "ftsGiveUpMinutes";

    /**
     * Multiply seconds by this to get milliseconds, e.g. 30 seconds gives 30000.
     */
    long MS_IN_SECOND = 1000;
}

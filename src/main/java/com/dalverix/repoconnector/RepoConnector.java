/*
 * Command-line entry point that either starts the connector in this JVM or tells a running one to
 * stop. main installs proxy authentication, parses the options and publishes the configuration
 * directory as a system property. It then loads and resolves the configuration and sets up
 * logging; both must happen before anything logs, because the static logger is null until
 * configLogger runs. The start and stop commands share one TCP management address
 * (manager.manageHost and manager.managePort). start treats a listener already on that address as
 * a running instance and does not start. stop, and the shutdown hook, send "exit" to that address.
 * start builds a Spring parent context holding the configuration, then loads the XML child
 * context, starts BrokerManager, and keeps running only if health checks pass.
 */
package com.dalverix.repoconnector;

import com.dalverix.repoconnector.services.event.HealthEvent;
import com.dalverix.repoconnector.services.event.RepositoryHealthEvent;
import com.dalverix.repoconnector.services.manager.BrokerManager;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class RepoConnector {

    /**
     * Set only by configLogger. Every log call depends on main having reached that point first.
     */
    private static Logger logger;

    private static final String APPLICATION_CONTEXT = "classpath:applicationContext.xml";
    private static final String CONFIGURATION_FILE_NAME = "repo-connector.conf";
    private static final String DEFAULT_CONFIGURATION_DIRECTORY = "cfg";
    private static final String DEFAULT_LOGS_DIRECTORY = "logs";
    private static final String DEFAULT_ACTIVEMQ_DIRECTORY = "activemq-data";
    private static final String DEFAULT_DB_DIRECTORY = "db-data";
    private static final String PROPERTIES_FILE = "project.properties";

    private static final Options OPTIONS = new Options();

    static {
        OPTIONS.addOption("help", false, "print help message");
        OPTIONS.addOption("start", false, "start github listening");
        OPTIONS.addOption("stop", false, "stop github listening");
        // OptionBuilder collects settings in static state that create() then consumes, so these
        // calls must stay together and in this order.
        OptionBuilder.withDescription("define configuration directory, default configuration directory is cfg");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        OPTIONS.addOption(OptionBuilder.create("configuration"));
    }

    public static void main(String[] args) {
        configureProxyAuth();
        // Stays false when neither -start nor -stop is given, or when an exception is thrown
        // before either completes. Help is printed in both cases, so "-configuration x" alone
        // prints help.
        boolean done = false;
        try {
            CommandLineParser parser = new BasicParser();
            CommandLine line = parser.parse(OPTIONS, args);

            String configDir = DEFAULT_CONFIGURATION_DIRECTORY;
            if (line.hasOption("configuration")) {
                configDir = line.getOptionValue("configuration");
            }


            // Set before loadConfig so that ConfigFactory.load, which includes system properties,
            // exposes configurationDirectory. populateSysPathProperty reads it back from the
            // configuration.
            System.setProperty("configurationDirectory", configDir);
            // resolve runs after the local file is merged over the defaults, so substitutions can
            // refer to values from either source.
            Config configuration = loadConfig(configDir).resolve();
            configLogger(configuration, configDir);
            logger.info("Repo connector version is {}", getVersion());
            logger.debug("Run commandline {}", Arrays.toString(args));
            logger.info("Configuration is {}", configDir);

            // Both options may be given together; start then runs before stop.
            if (line.hasOption("start")) {
                start(configuration);
                done = true;
            }

            if (line.hasOption("stop")) {
                stop(configuration);
                done = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (!done) {
            final HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("repo-connector", OPTIONS);
        }
    }

    /**
     * Installs the authenticator only when a proxy scheme is configured and both the user and the
     * password are non-empty.
     */
    private static void configureProxyAuth() {
        if (ProxyUtils.isProxyUsed()) {
            final String proxyUser = ProxyUtils.getProxyUser();
            final String proxyPassword = ProxyUtils.getProxyPassword();

            if (StringUtils.isNotEmpty(proxyPassword) && StringUtils.isNotEmpty(proxyUser)) {
                // The default Authenticator is JVM-wide, so this one gives the proxy credentials to
                // the proxy alone and none to other hosts that ask.
                Authenticator.setDefault (new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return RequestorType.PROXY == getRequestorType()
                                ? new PasswordAuthentication(proxyUser, proxyPassword.toCharArray()) : null;
                    }
                });
            }
        }
    }

    /**
     * On JVM exit, the hook sends the same "exit" command that -stop sends. Any failure is printed
     * to stderr and is not rethrown.
     */
    private static void addShutdownHook(final Config configuration) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    RepoConnector.stop(configuration);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the "version" entry of project.properties from the classpath, or null when that key
     * is absent.
     */
    private static String getVersion() throws IOException {
        final String version = "version";
        final Properties properties = new Properties();
        try (InputStream stream = RepoConnector.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            properties.load(stream);
        }
        return properties.getProperty(version);
    }

    /**
     * Writes "exit" to the management socket. A ConnectException means nothing is listening; it is
     * logged as a warning and not rethrown. Other I/O errors propagate to main.
     */
    private static void stop(Config configuration) throws Exception {
        Socket socket = null;
        try {
            socket = new Socket(configuration.getString("manager.manageHost"), configuration.getInt("manager.managePort"));
            IOUtils.write("exit", socket.getOutputStream());
            logger.info("Repository Connector Stopped");
        }
        catch (ConnectException e){
            logger.warn("Repository Connector Stopped", e);
        }
        finally {
            if (null != socket) {
                socket.close();
            }
        }
    }

    /**
     * Starts the connector only when no listener answers on the management address.
     */
    private static void start(Config configuration) throws Exception {
        if (!checkSocket(configuration)) {
            final GenericApplicationContext staticContext = new GenericApplicationContext();
            final Properties properties = new Properties();
            // Flattens every leaf path into string Properties. For example, manager.managePort =
            // 9000 becomes the key "manager.managePort" with the value "9000", and a list value
            // becomes its toString form.
            for (Map.Entry<String, ConfigValue> keyValue : configuration.entrySet()) {
                properties.put(keyValue.getKey(), keyValue.getValue().unwrapped().toString());
            }

            // Adds sys_queue_directory and sys_db_directory. Each falls back to a subdirectory of
            // the configuration directory when its setting is blank or missing.
            populateSysPathProperty("queue_directory", "sys_queue_directory", DEFAULT_ACTIVEMQ_DIRECTORY, configuration, properties);
            populateSysPathProperty("db_directory", "sys_db_directory", DEFAULT_DB_DIRECTORY, configuration, properties);

            RepositoryStateListener stateListener = new RepositoryStateListener();
            // The singletons are registered before refresh so the XML child context can refer to
            // them by these bean names.
            staticContext.getBeanFactory().registerSingleton("externalProperties", properties);
            staticContext.getBeanFactory().registerSingleton("externalConfiguration", configuration);
            staticContext.getBeanFactory().registerSingleton("externalRepositoryListener", stateListener);

            // The parent is refreshed before the child context is built on top of it.
            staticContext.refresh();
            final FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(new String[] {APPLICATION_CONTEXT}, staticContext);
            BrokerManager manager = context.getBean(BrokerManager.class);
            // manager.start runs before validateStartup, and the health decision below uses the
            // counts the listener gathered from HealthEvents during validation.
            manager.start();
            // Only the process that runs the connector stops it on JVM exit; a -stop, -help or
            // second -start must not reach the running instance that way.
            addShutdownHook(configuration);
            logger.info("Repository Connector is starting");
            logger.info("Checking health...");
            manager.validateStartup();
            // Healthy means that no non-repository check failed and at least one repository
            // passed. Two passing repositories plus one failing repository schedule the tasks; any
            // failing non-repository event, or zero passing repositories, stops the manager.
            if (stateListener.isWorking() && 0 != stateListener.getRepositoriesCount()) {
                logger.info("The health is OK");
                manager.schedule();
                logger.info("Periodical tasks are scheduled");
            }
            else {
                manager.stop();
                logger.error("Repository Connector isn't started properly. Stopped");
            }
        }
        else {
            logger.warn("Repository Connector is already started");
        }

    }

    /**
     * Returns true when a connection succeeds. Only ConnectException counts as "not running";
     * other errors, such as an unknown host, propagate as IOException.
     */
    private static boolean checkSocket(Config configuration) throws IOException {
        Socket socket = null;
        boolean isOpened = true;
        try {
            socket = new Socket(configuration.getString("manager.manageHost"), configuration.getInt("manager.managePort"));
        }
        catch (ConnectException ex) {
            isOpened = false;
        }
        finally {
            if (null != socket) {
                socket.close();
            }
        }

        return isOpened;
    }

    /**
     * Values in <configDir>/repo-connector.conf override the defaults from ConfigFactory.load,
     * which include reference and application config and system properties. Typesafe's parseFile
     * treats a missing file as an empty config by default.
     */
    private static Config loadConfig(String configDir) {
        Config system = ConfigFactory.load();
        Config local = ConfigFactory.parseFile(new File(configDir, CONFIGURATION_FILE_NAME));

        return local.withFallback(system);
    }

    /**
     * Resets java.util.logging and routes it through SLF4J. The two logback system properties must
     * be set before the first LoggerFactory call at the end of this method, because that call
     * initializes logback.
     */
    private static void configLogger(Config configuration, String configDir) {
        LogManager.getLogManager().reset();
        SLF4JBridgeHandler.install();
        // FINEST on the JUL global logger keeps JUL from dropping records before they reach SLF4J.
        java.util.logging.Logger.getLogger("global").setLevel(Level.FINEST);

        String logsDirectory = null;
        if (configuration.hasPath("logs_directory")) {
            logsDirectory = configuration.getString("logs_directory");
        }

        // A missing or blank logs_directory falls back to <configDir>/logs, for example cfg/logs.
        if (StringUtils.isBlank(logsDirectory)) {
            logsDirectory = FilenameUtils.concat(configDir, DEFAULT_LOGS_DIRECTORY);
        }

        System.setProperty("logback.configurationFile", FilenameUtils.concat(configDir, "logback.xml"));
        System.setProperty("logback_logs_path", logsDirectory);

        logger = LoggerFactory.getLogger(RepoConnector.class);
    }

    /**
     * Copies a configured directory into properties under a new key, or computes a default. For
     * example, with queue_directory absent and configurationDirectory "cfg", sys_queue_directory
     * becomes "cfg/activemq-data", with the platform separator from FilenameUtils.concat.
     */
    private static void populateSysPathProperty(String propName, String sysPropName, String defaultValue, Config configuration, Properties properties) {
        String propValue = null;
        if (configuration.hasPath(propName)) {
            propValue = configuration.getString(propName);
        }
        if (StringUtils.isBlank(propValue)) {
            propValue = FilenameUtils.concat(configuration.getString("configurationDirectory"), defaultValue);
        }
        properties.put(sysPropName, propValue);
    }

    /**
     * Tallies health events. Passing repository events increase the count. A failing
     * non-repository event marks the connector as not working. A failing repository event is only
     * logged as a warning. working starts true, so with no events at all it stays true, but the
     * zero count still fails startup.
     */
    private static class RepositoryStateListener implements ApplicationListener<HealthEvent> {

        private int repositoriesCount = 0;
        private boolean working = true;

        @Override
        public void onApplicationEvent(HealthEvent event) {
            if (event.isOk()) {
                if (event instanceof RepositoryHealthEvent) {
                    repositoriesCount++;
                }
                logger.info(event.toString());
            }
            else if (!(event instanceof RepositoryHealthEvent)) {
                working = false;
                logger.error(event.toString());
            }
            else {
                logger.warn(event.toString());
            }
        }

        public int getRepositoriesCount() {
            return repositoriesCount;
        }

        public boolean isWorking() {
            return working;
        }
    }

}

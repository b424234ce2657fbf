/*
 * Parses one resources configuration file into an immutable list of sets, all inside the
 * constructor. First the file is parsed and its substitutions resolved. Then each entry of
 * resourcesSets becomes a RepositoryResourcesSet: the required fields go to its constructor, and
 * the optional ones are set only when present. Every parse or type failure surfaces as
 * ConfigurationException naming the file, and errors inside an entry also give its zero-based
 * index. Prototype scope makes the container build a new instance for each request.
 */
package com.dalverix.repoconnector.services.vcs.resources;

import com.dalverix.api.files.v2.pto.FileType;
import com.dalverix.repoconnector.model.RepositoryResourcesSet;
import com.dalverix.repoconnector.services.ConfigurationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Resources configuration read from a HOCON or JSON file: a list "resourcesSets" whose entries
 * carry the RepositoryResourcesSet fields, e.g.
 * <pre>
 * resourcesSets = [
 *   {
 *     pathRegex = "src/main/resources/(?&lt;name&gt;.+)_en\\.properties"
 *     fileType = JAVA_PROPERTIES
 *     pathExpression = "src/main/resources/${name}_${locale}.properties"
 *     localesMapping { "de-DE" = de, "fr-FR" = fr }
 *   }
 * ]
 * </pre>
 * pathRegex, fileType and localesMapping are required. A file that cannot be read or does not hold
 * valid sets throws ConfigurationException.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ResourcesConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ResourcesConfiguration.class);

    private static final String RESOURCES_SETS = "resourcesSets";
    private static final String PATH_REGEX = "pathRegex";
    private static final String FILE_TYPE = "fileType";
    private static final String LOCALES_MAPPING = "localesMapping";
    private static final String PATH_EXPRESSION = "pathExpression";
    private static final String COMMIT_MESSAGE = "commitMessage";
    private static final String CALLBACK_URL = "callbackUrl";
    private static final String AUTHORIZE_CONTENT = "authorizeContent";
    private static final String ADDITIONAL_DIRECTIVES = "additionalDirectives";

    /**
     * Unmodifiable and built once in the constructor, so callers cannot add or remove sets.
     */
    private final List<RepositoryResourcesSet> resourcesSets;

    public ResourcesConfiguration(File file) {
        Config config;
        try {
            // setAllowMissing(false) makes a missing file throw instead of yielding an empty
            // config. resolve() expands substitutions, so an unresolvable one also fails here.
            config = ConfigFactory.parseFile(file, ConfigParseOptions.defaults().setAllowMissing(false)).resolve();
        } catch (ConfigException e) {
            throw new ConfigurationException(String.format("Can't read resources configuration file '%s'", file), e);
        }

        List<RepositoryResourcesSet> sets = new ArrayList<>();
        try {
            // getConfigList throws when resourcesSets is absent or is not a list of objects, and
            // both cases end in the catch below. An empty list is accepted and gives no sets.
            List<? extends Config> setsConfig = config.getConfigList(RESOURCES_SETS);
            for (int i = 0; i < setsConfig.size(); i++) {
                // The zero-based index i is passed down only for error messages.
                sets.add(toResourcesSet(setsConfig.get(i), file, i));
            }
        } catch (ConfigException e) {
            // Also catches ConfigException thrown inside toResourcesSet, for example for a missing
            // pathRegex. ConfigurationException from toFileType or toStringMap is not a
            // ConfigException, so it passes through without being wrapped again.
            throw new ConfigurationException(String.format("Invalid resources configuration file '%s': %s", file, e.getMessage()), e);
        }
        resourcesSets = Collections.unmodifiableList(sets);
        logger.debug("Resources configuration file '{}' holds {} resources set(s)", file, resourcesSets.size());
    }

    public List<RepositoryResourcesSet> getResourcesSets() {
        return resourcesSets;
    }

    private RepositoryResourcesSet toResourcesSet(Config setConfig, File file, int index) {
        // Java evaluates the arguments left to right, so a missing pathRegex is reported before a
        // bad fileType or localesMapping.
        RepositoryResourcesSet set = new RepositoryResourcesSet(
                setConfig.getString(PATH_REGEX),
                toFileType(setConfig.getString(FILE_TYPE), file, index),
                toStringMap(setConfig.getConfig(LOCALES_MAPPING), file, index));

        // hasPath is false both for an absent key and for one set to null, and either way the set
        // keeps its default.
        if (setConfig.hasPath(PATH_EXPRESSION)) {
            set.setPathExpression(setConfig.getString(PATH_EXPRESSION));
        }
        if (setConfig.hasPath(COMMIT_MESSAGE)) {
            set.setCommitMessage(setConfig.getString(COMMIT_MESSAGE));
        }
        if (setConfig.hasPath(CALLBACK_URL)) {
            set.setCallbackUrl(setConfig.getString(CALLBACK_URL));
        }
        if (setConfig.hasPath(AUTHORIZE_CONTENT)) {
            // Under HOCON's type conversion getBoolean also accepts the strings true/false, yes/no
            // and on/off.
            set.setAuthorizeContent(setConfig.getBoolean(AUTHORIZE_CONTENT));
        }
        if (setConfig.hasPath(ADDITIONAL_DIRECTIVES)) {
            set.setAdditionalDirectives(toStringMap(setConfig.getConfig(ADDITIONAL_DIRECTIVES), file, index));
        }
        return set;
    }

    private FileType toFileType(String value, File file, int index) {
        try {
            // trim and upper-casing accept a value such as " java_properties " as JAVA_PROPERTIES.
            // Locale.ROOT keeps the conversion the same under any default locale, including one
            // with a dotted capital I.
            return FileType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException(String.format("Unknown fileType '%s' in resources set %d of '%s'", value, index, file), e);
        }
    }

    /**
     * Flattens nested keys with dots, so both "dalverix.namespace" = x and dalverix.namespace = x
     * give the key dalverix.namespace. Only string, number and boolean values are accepted.
     */
    private Map<String, String> toStringMap(Config mapConfig, File file, int index) {
        Map<String, String> map = new HashMap<>();
        // entrySet yields leaf paths only and skips null values. For example, dalverix { namespace
        // = x } and dalverix.namespace = x both arrive as path dalverix.namespace.
        for (Map.Entry<String, ConfigValue> entry : mapConfig.entrySet()) {
            ConfigValue value = entry.getValue();
            if (ConfigValueType.LIST == value.valueType() || ConfigValueType.OBJECT == value.valueType()) {
                throw new ConfigurationException(String.format("Value of '%s' in resources set %d of '%s' must be a string",
                        entry.getKey(), index, file));
            }
            // splitPath removes path quoting, so a quoted "dalverix.namespace" and a nested
            // dalverix.namespace end as the same map key, and one value replaces the other.
            // Numbers and booleans become their text: 3 gives "3" and true gives "true".
            map.put(String.join(".", ConfigUtil.splitPath(entry.getKey())), String.valueOf(value.unwrapped()));
        }
        return map;
    }
}

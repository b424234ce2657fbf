/*
 * Test helper that builds and refreshes a Spring context in one call. The context is returned
 * open, and the caller owns it and closes it.
 */
package com.dalverix.repoconnector;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * A small Spring context of some of the connector's beans over a configuration read as
 * RepoConnector reads it: the given HOCON text over reference.conf, as the Config bean and
 * flattened into the placeholders.
 */
final class ConfigContext {

    private ConfigContext() {
    }

    static AnnotationConfigApplicationContext of(String configuration, Class<?>... beans) {
        Config config = ConfigFactory.parseString(configuration).withFallback(ConfigFactory.defaultReference()).resolve();
        Properties properties = new Properties();
        // Every leaf becomes a string property under its dotted path, such as dalverix.apiHost, so
        // placeholders resolve. Lists become the text of their unwrapped Java list.
        config.entrySet().forEach(entry -> properties.put(entry.getKey(), entry.getValue().unwrapped().toString()));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives these properties precedence over system properties and environment
        // variables.
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("configuration", properties));
        // Registered before refresh, so beans that inject the Config receive this instance.
        context.getBeanFactory().registerSingleton("externalConfiguration", config);
        context.register(beans);
        context.refresh();
        return context;
    }
}

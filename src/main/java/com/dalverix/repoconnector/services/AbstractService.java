/*
 * Base for Spring-managed services that gives subclasses the metric registry, the directory from
 * the configurationDirectory property, event publishing and bean lookup, all field-injected.
 * Injection runs after construction, so these helpers work only once the container has built the
 * bean.
 */
package com.dalverix.repoconnector.services;

import com.codahale.metrics.MetricRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;

public abstract class AbstractService {

    @Autowired
    private MetricRegistry metricRegistry;

    @Value("${" + SystemProperties.CONFIG_DIR_PROPERTY + "}")
    private String configurationDir;

    protected String getConfigurationDirectory() {
        return configurationDir;
    }

    protected MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private ApplicationContext applicationContext;

    protected void fireEvent(ApplicationEvent event) {
        eventPublisher.publishEvent(event);
    }

    protected <T> T getBean(Class<T> type, Object... parameters) {
        String[] beanNames = applicationContext.getBeanNamesForType(type);
        // Exactly one bean of the type must exist. None or several both throw a RuntimeException;
        // the single name is then resolved by name.
        if (null != beanNames && 1 == beanNames.length) {
            return getBean(beanNames[0], parameters);
        } else {
            throw new RuntimeException("Configuration error! There are several implemenations for " + type);
        }
    }

    protected <T> T getBean(String name, Object... parameters) {
        // Non-empty parameters go to Spring as explicit creation arguments. The cast is unchecked,
        // so a wrong T fails at the caller.
        if (null != parameters && 0 != parameters.length) {
            return (T) applicationContext.getBean(name, parameters);
        } else {
            return (T) applicationContext.getBean(name);
        }
    }

}

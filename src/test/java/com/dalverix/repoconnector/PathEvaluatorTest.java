/*
 * Checks GroovyNamedGroupPathEvaluator, built alone in a Spring context, against one resources
 * set. matchPath decides whether a source path belongs to the set. evaluatePathExpression turns a
 * matched source path and a target locale into the translation's path and commit message, with the
 * regex's named groups and the locale available as template variables.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.dalverix.api.files.v2.pto.FileType;
import com.dalverix.repoconnector.model.EvaluationResult;
import com.dalverix.repoconnector.model.RepositoryResourcesSet;
import com.dalverix.repoconnector.services.importer.pathevaluator.GroovyNamedGroupPathEvaluator;

/**
 * Where a translation lands and its commit message: the path expression of a resources set with
 * the named groups of its path regex, and the default message of reference.conf.
 */
class PathEvaluatorTest {

    @Test
    void pathExpressionTakesTheNamedGroupsAndTheMessageDefaultsToReferenceConf() throws Exception {
        try (AnnotationConfigApplicationContext context = ConfigContext.of("", GroovyNamedGroupPathEvaluator.class)) {
            GroovyNamedGroupPathEvaluator evaluator = context.getBean(GroovyNamedGroupPathEvaluator.class);
            // The group "name" captures everything between locales/en/ and .properties, for
            // example app/main for locales/en/app/main.properties. The set maps de-DE to de.
            RepositoryResourcesSet set = new RepositoryResourcesSet("locales/en/(?<name>.+)\\.properties", FileType.JAVA_PROPERTIES, Map.of("de-DE", "de"));
            // The leading slash and the doubled slash here are normalized away, as the first
            // expected path shows.
            set.setPathExpression("/locales/$locale//${name}.properties");

            // A leading slash on the source path still matches, while a .json file fails the
            // escaped .properties suffix.
            assertTrue(evaluator.matchPath("/locales/en/app/main.properties", set));
            assertFalse(evaluator.matchPath("locales/en/main.json", set));

            // lead slash dropped, double slash collapsed; default message from reference.conf
            assertEquals(new EvaluationResult("locales/de/app/main.properties",
                                              "Translation de of locales/en/app/main.properties"),
                         evaluator.evaluatePathExpression("locales/en/app/main.properties", "de", set));

            // A custom message can use groups, the locale and translatedFile. With name main and
            // locale de, this gives "main to de: main.properties".
            set.setCommitMessage("$name to $locale: ${translatedFile.name}");
            assertEquals(new EvaluationResult("locales/de/main.properties", "main to de: main.properties"),
                         evaluator.evaluatePathExpression("locales/en/main.properties", "de", set));
        }
    }
}

/*
 * Matches repository paths against a regex with named groups and renders translated paths and
 * commit messages as Groovy templates. evaluatePathExpression builds a context from the regex's
 * named groups, the locale and the original file, renders the path expression, adds the translated
 * file, then renders the commit message. Every template is compiled through a fresh shell
 * restricted by getSecureCustomizer.
 */
package com.dalverix.repoconnector.services.importer.pathevaluator;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.dalverix.repoconnector.model.EvaluationResult;
import com.dalverix.repoconnector.model.TranslationEvaluationData;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.utils.RepoFileUtils;

import groovy.lang.GroovyShell;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;
import groovy.text.TemplateEngine;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.SecureASTCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GroovyNamedGroupPathEvaluator implements PathEvaluator
{
    private static final Logger logger = LoggerFactory.getLogger(GroovyNamedGroupPathEvaluator.class);

    /**
     * Keys under which templates see the translated file, the original file and the locale id;
     * they are put after the named groups, so a group with the same name is overwritten.
     */
    private static final String TRANSLATED_FILE_CONTEXT_ENTRY = "translatedFile";
    private static final String ORIGINAL_FILE_CONTEXT_ENTRY = "originalFile";
    private static final String LOCALE_CONTEXT_ENTRY = "locale";
    
    // Default commit message expression, used when the evaluation data defines none
    @Value("${dalverix.defaultCommitMessage}")
    private String defaultCommitMessage;

    @Override
    public EvaluationResult evaluatePathExpression(String originalRepositoryPath,
                                                   String localeId,
                                                   TranslationEvaluationData evaluationData) throws ServiceException
    {
        try {
            // build the context required by the transformer utility

            File originalFile = new File(originalRepositoryPath);

            Map<String, Object> context = new HashMap<>();
            // will add namedGroup for translated path
            Matcher matcher = getMatcher(evaluationData.getPathRegex(), originalRepositoryPath);
            // A blank regex or path gives no matcher, and the context then holds only the fixed
            // entries; otherwise a group named lang is usable in templates as ${lang}.
            if (matcher != null)
                context.putAll(matcher.namedGroups());

            // add the locale
            context.put(LOCALE_CONTEXT_ENTRY, localeId);
            context.put(ORIGINAL_FILE_CONTEXT_ENTRY, originalFile);

            // evaluate the path expresssion using the context
            String path = evaluate(evaluationData.getPathExpression(), context);
            // Added only after the path is rendered, so translatedFile is visible to the commit
            // message but not to the path expression.
            context.put(TRANSLATED_FILE_CONTEXT_ENTRY, new File(path));

            // evaluate the locale commit message expression
            String messageExpression = evaluationData.getCommitMessage();
            if (StringUtils.isBlank(messageExpression)) {
                messageExpression = defaultCommitMessage;
            }
            String commitMessage = evaluate(messageExpression, context);

            // Normalization applies only to the returned path; the translatedFile in the context
            // keeps the raw rendered path.
            String normalizedPath = RepoFileUtils.collapseDoubleSlashes(RepoFileUtils.removeLeadSlash(path));
            return new EvaluationResult(normalizedPath, commitMessage);

        } catch (Exception e) {
            // Any failure, including template compile errors and rejections by the AST
            // restrictions, surfaces as ServiceException.
            throw new ServiceException(e);
        }
    }

    @Override
    public boolean matchPath(String originalRepositoryPath, TranslationEvaluationData evaluationData)
    {
        Matcher matcher = getMatcher(evaluationData.getPathRegex(), originalRepositoryPath);
        // matches() requires the whole path to match the regex, not just a part of it.
        boolean result = null == matcher ? false : matcher.matches();
        if (!result) {
            logger.trace("There is no match for '{}' and regex '{}'", originalRepositoryPath, evaluationData.getPathRegex());
        } else {
            logger.trace("There is match for '{}' and regex '{}'", originalRepositoryPath, evaluationData.getPathRegex());
        }

        return result;
    }

    /**
     * Compiles the given expression into a template and then runs the template using the provided context to obtain
     * a string result.
     * expression { groovy template } context { map objects usable by groovy code } returns { string result }
     */
    private String evaluate(String expression, Map<String, Object> context) throws IOException, ClassNotFoundException
    {
        // A new shell and engine are built on every call, so each expression is recompiled each
        // time under the same restrictions.
        CompilerConfiguration config = new CompilerConfiguration();
        config.addCompilationCustomizers(getSecureCustomizer());
        GroovyShell shell = new GroovyShell(config);
        TemplateEngine templateEngine = new SimpleTemplateEngine(shell);
        Template templateObject = templateEngine.createTemplate(expression);
        Writable result = templateObject.make(context);
        StringWriter writer = new StringWriter();
        result.writeTo(writer);

        return writer.toString();
    }

    private Matcher getMatcher(String regex, String path)
    {
        Matcher matcher = null;
        if (StringUtils.isNotBlank(path) && StringUtils.isNotBlank(regex)) {
            // The same leading-slash removal is applied to both the regex text and the path, so
            // both are compared in the same form.
            matcher = Pattern.compile(RepoFileUtils.removeLeadSlash(regex))
                    .matcher(RepoFileUtils.removeLeadSlash(path));
        }

        return matcher;
    }

    private SecureASTCustomizer getSecureCustomizer() {
        SecureASTCustomizer secure = new SecureASTCustomizer();
        // Template code may not declare closures or methods.
        secure.setClosuresAllowed(false);
        secure.setMethodDefinitionAllowed(false);

        // Definitions - import, static import and static star import
        secure.setImportsWhitelist(Collections.emptyList());
        secure.setStaticImportsWhitelist(Collections.emptyList());
        secure.setStaticStarImportsWhitelist(Collections.emptyList());

        // Rejects constructor calls such as new X() in template code.
        secure.setExpressionsBlacklist(Arrays.asList(ConstructorCallExpression.class));

        // Expressions
        secure.setReceiversClassesWhiteList(Arrays.asList(
                Object.class,
                String.class,
                File.class
        ));

        return secure;
    }

}

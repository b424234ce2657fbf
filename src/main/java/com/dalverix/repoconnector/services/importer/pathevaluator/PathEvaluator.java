package com.dalverix.repoconnector.services.importer.pathevaluator;

import com.dalverix.repoconnector.model.EvaluationResult;
import com.dalverix.repoconnector.model.TranslationEvaluationData;
import com.dalverix.repoconnector.services.ServiceException;

/**
 * Evaluate path and commit message comparing to regular expressions. All regular expressions represent optional
 * named groups that are used in path expression and commit message expression.
 */
public interface PathEvaluator
{
    /**
	 * Determines if the original repository path matches the evaluation data.
	 * @param originalRepositoryPath the original path in the repository
	 * @param evaluationData the evaluation data with which to perform the matching
	 * @return True if the original path matches, false otherwise.
	 */
    boolean matchPath(String originalRepositoryPath, TranslationEvaluationData evaluationData);

    /**
     * Perform path transformation using groovy template. Variable names and groups provided by regular expressions uses as part of path expression
     * Optional named groups used in pathRegex could be used in path and commit expressions, all other — ignored
     *
     * @param originalRepositoryPath the original path in the repository
     * @param localeId the locale to evaluate the path for
     * @param evaluationData the regex, path expression and commit message to use
     * @return result of path translation
     * @throws ServiceException if the evaluation fails
     */
	EvaluationResult evaluatePathExpression(String originalRepositoryPath, String localeId, TranslationEvaluationData evaluationData)
            throws ServiceException;
}

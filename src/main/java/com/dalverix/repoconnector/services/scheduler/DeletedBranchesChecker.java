/*
 * Prototype-scoped Runnable that asks the branch service to clean deleted branches for the single
 * repository key given at construction, timing each run.
 */
package com.dalverix.repoconnector.services.scheduler;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.branch.BranchService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeletedBranchesChecker implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(DeletedBranchesChecker.class);

    @Autowired
    private BranchService branchService;

    @Autowired
    private MetricRegistry metricRegistry;

    private RepositoryKey repositoryKey;

    public DeletedBranchesChecker(RepositoryKey repositoryKey) {
        this.repositoryKey = repositoryKey;
    }

    @Override
    public void run() {
        logger.info("Clean branches task is starting...");
        // All instances share one timer named after the class, so it aggregates runs across
        // repositories. Stopping it in finally records failed runs too, although the completion
        // log is then skipped.
        Timer.Context timerContext = metricRegistry.timer(MetricRegistry.name(this.getClass().getSimpleName(), "processingTime")).time();
        try {
            branchService.cleanDeletedBranches(repositoryKey);
        } finally {
            timerContext.stop();
        }
        logger.info("Clean branches task is completed");
    }
}

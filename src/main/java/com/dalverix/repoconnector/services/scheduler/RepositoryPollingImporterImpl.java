/*
 * Handles a poll request by listing the repository's branches and queueing a push import for each
 * branch that is due. Each qualifying branch produces a PushImportRequest, sent through the
 * proxyImporter bean, which enqueues it rather than importing it. A per-repository timer wraps the
 * whole run, and a histogram records the branch count.
 */
package com.dalverix.repoconnector.services.scheduler;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.model.PollImportRequest;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.PushImportRequest;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.importer.AbstractImporter;
import com.dalverix.repoconnector.services.importer.Importer;
import com.dalverix.repoconnector.services.persistence.RevisionPersistenceService;
import com.dalverix.repoconnector.services.vcs.AbstractRepositoryProtocol;
import com.dalverix.repoconnector.services.vcs.Branch;
import com.dalverix.repoconnector.services.vcs.RepositoryConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RepositoryPollingImporterImpl extends AbstractImporter implements Importer<PollImportRequest> {

	private static Logger logger = LoggerFactory.getLogger(RepositoryPollingImporterImpl.class);
	
	@Autowired
	private RevisionPersistenceService persistenceService;
	
	@Autowired
	@Qualifier("proxyImporter")
	private Importer<ImportRequest> importer;
	
	@Override
	public List<ImportResult> importData(PollImportRequest request)
			throws ServiceException {

		RepositoryKey repositoryKey = request.getRepositoryKey();
		logger.info("Check repository task is starting...");
		Timer.Context timerContext = getMetricRegistry().timer(getTimerName(request.getRepositoryKey())).time();
		try {
			List<Branch> branches;
			// This connector is closed as soon as the branch list is read. Each branch then opens
			// its own connector with a branch-specific key.
			try (RepositoryConnector repository = getRepositoryConnector(repositoryKey)) {
				branches = repository.getBranches();
			}

            registerBranchCountStats(repositoryKey, branches.size());

			ProjectData projectData = getProjectData(repositoryKey);
			List<ImportResult> result = new ArrayList<>(branches.size());
			for( Branch branch : branches ){
                RepositoryKey branchRepositoryKey = repositoryKey.cloneForBranch(branch.getName());
				try (RepositoryConnector branchRepository = getRepositoryConnector(branchRepositoryKey)) {
					// The tests short-circuit in order: the branch must pass the project filter,
					// must not be outdated, and its current revision must differ from the last
					// persisted one. A branch with no persisted revision counts as changed
					// whenever its revision is non-null, because equals(null) is false.
					if (projectData.isBranchSuitable(branch.getName()) && 
							!branchRepository.isBranchOutdated(branch.getName(), projectData) &&
							!branch.getRevision().equals(persistenceService.lastRevision(branchRepositoryKey))) {
						logger.info("Scheduler creates an import request for {} branch and {} revision",  branch.getName(), branch.getRevision());
						// Results come from the queueing importer, so the list holds whatever it
						// returns, which is an empty list for the queue sender.
						result.addAll(importer.importData(new PushImportRequest(branchRepositoryKey, request.getProjectId(), branch.getRevision())));
					}
				}
			}
			return result;
		} catch (ServiceException | IOException e) {
			throw new ServiceException(String.format("Error during repository polling request \"%s\"", request), e);
		} finally {
			logger.info("Check repository task is finished");
			timerContext.stop();
		}
	}

    private void registerBranchCountStats(RepositoryKey repositoryKey, int branchCount) {
        // For a repository whose identifier string is X, the histogram is named
        // RepositoryPollingImporterImpl.X.branches.count.
        Histogram branchesCount = getMetricRegistry().histogram(
                MetricRegistry.name(this.getClass().getSimpleName(), AbstractRepositoryProtocol.toIdentifierString(repositoryKey), "branches", "count"));
        branchesCount.update(branchCount);
    }

	private String getTimerName(RepositoryKey repositoryKey) {
		return MetricRegistry.name(getClass().getSimpleName(), AbstractRepositoryProtocol.toIdentifierString(repositoryKey), "processingTime");
	}

}

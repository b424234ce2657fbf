/*
 * Prototype-scoped Runnable that sends one poll request for a fixed project and repository through
 * the queueing importer, at most once per quiet period.
 */
package com.dalverix.repoconnector.services.scheduler;

import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.PollImportRequest;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.SystemProperties;
import com.dalverix.repoconnector.services.importer.Importer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RepositoryPollingTask implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(RepositoryPollingTask.class);
	
	private String projectId;
	
	private RepositoryKey repositoryKey;

	@Autowired
	@Qualifier("proxyImporter")
	private Importer<ImportRequest> importer;
	
	@Value("${scheduler.quietPeriod}")
	private Long quietPeriod;
	
	private Long lastExecuted;

	public RepositoryPollingTask(String projectId, RepositoryKey repositoryKey) {
		this.projectId = projectId;
		this.repositoryKey = repositoryKey;
	}
	
	@Override
	public void run() {
		// With a quiet period of 60 seconds, a run 30 seconds after the last send sleeps a full 60
		// seconds without sending. A run 61 seconds after the last send goes ahead, and the first
		// run always sends.
		if (null == lastExecuted || System.currentTimeMillis() > lastExecuted + quietPeriod * SystemProperties.MS_IN_SECOND) {
			try {
				importer.importData(new PollImportRequest(repositoryKey, projectId));
			} catch (ServiceException e) {
				logger.error("Sending polling message failed for projectId={} and repositoryKey={}", projectId, repositoryKey, e);
			}
			// Set even when sending failed, so a failure waits out the quiet period instead of
			// retrying on the next run.
			lastExecuted = System.currentTimeMillis();
		} else {
		    try {
			Thread.sleep(quietPeriod*SystemProperties.MS_IN_SECOND);
		    } catch( InterruptedException e ){
			
		    }
		}
	}

}

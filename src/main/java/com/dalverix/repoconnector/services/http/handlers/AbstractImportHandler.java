/*
 * Base for HTTP handlers that hand an ImportRequest to the proxy importer. importData times each
 * call with a per-subclass metric and tags the logging context with the request's project,
 * repository and import type while the call runs.
 */
package com.dalverix.repoconnector.services.http.handlers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.importer.Importer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract handler for import
 */
public abstract class AbstractImportHandler {
	private Logger logger;
	
	@Autowired
	@Qualifier("proxyImporter")
	private Importer<ImportRequest> importer;
	@Autowired
	private MetricRegistry metricRegistry;

	protected List<ImportResult> importData(ImportRequest data) throws ServiceException {
		// The timer name joins the concrete class's simple name with "processingTime", e.g.
		// PushHandler.processingTime, so each handler subclass gets its own timer.
		Timer.Context timerContext = metricRegistry.timer(MetricRegistry.name(this.getClass().getSimpleName(), "processingTime")).time();
		try {
			MDC.put("projectId",data.getProjectId());
			MDC.put("repositoryKey",data.getRepositoryKey().toString());
			MDC.put("type",data.getImportType().name());
			List<ImportResult> result = importer.importData(data);
			getLogger().trace("Import request data is put to queue {}", data);
			return result;
		} finally {
			// Clears the whole MDC, not just the three keys set above, and does so even when the
			// import throws.
			MDC.clear();
			timerContext.stop();
		}
	}
	
	protected Logger getLogger() {
		if (null == logger) {
			logger = LoggerFactory.getLogger(getClass());
		}
		return logger;
	}
}

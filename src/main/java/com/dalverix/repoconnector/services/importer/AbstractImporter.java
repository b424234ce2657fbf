/*
 * Base for importers that gives subclasses shared access to injected collaborators. Spring fills
 * the three private fields: the repository factory, the Dalverix API facade and the path
 * evaluator. Subclasses reach them only through the protected accessors. The connector and project
 * data are fetched from the factory on each call, keyed by the given repository key.
 */
package com.dalverix.repoconnector.services.importer;

import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.services.AbstractService;
import com.dalverix.repoconnector.services.importer.pathevaluator.PathEvaluator;
import com.dalverix.repoconnector.services.integration.uploader.DalverixApiFacade;
import com.dalverix.repoconnector.services.vcs.RepositoryConnector;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractImporter extends AbstractService {
    @Autowired
    private RepositoryFactory repositoryFactory;

    @Autowired
    private DalverixApiFacade dalverixConnector;

    @Autowired
    private PathEvaluator pathEvaluator;

    /**
     * Each call asks the factory for a connector for this key.
     */
    protected RepositoryConnector getRepositoryConnector(RepositoryKey repositoryKey) {
        return repositoryFactory.getConnector(repositoryKey);
    }

    protected ProjectData getProjectData(RepositoryKey repositoryKey) {
        return repositoryFactory.getProjectData(repositoryKey);
    }

    protected DalverixApiFacade getDalverixConnector() {
        return dalverixConnector;
    }

    protected PathEvaluator getPathEvaluator() {
        return pathEvaluator;
    }
}

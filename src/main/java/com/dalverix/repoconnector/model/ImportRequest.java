/*
 * A serializable import request naming a repository, a project and an import type.
 */
package com.dalverix.repoconnector.model;

import java.io.Serializable;

public interface ImportRequest extends Serializable {

    RepositoryKey getRepositoryKey();

    String getProjectId();

    ImportType getImportType();
}

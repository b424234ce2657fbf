/*
 * Contract for importers: each takes one request of an ImportRequest subtype and returns import
 * results or throws ServiceException.
 */
package com.dalverix.repoconnector.services.importer;

import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.services.ServiceException;

import java.util.List;

public interface Importer<T extends ImportRequest> {
  List<ImportResult> importData(T request) throws ServiceException;
}

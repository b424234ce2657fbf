package com.dalverix.repoconnector.services.http.converter;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;

/**
 * Performes conversion of http request to common model.
 */

public interface PushConverter {
	/**
	 * Converts http request to common model
	 */
	PushImportRequest convert(HttpRequestData request) throws ConverterException;
}

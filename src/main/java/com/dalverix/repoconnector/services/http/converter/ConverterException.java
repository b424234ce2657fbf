/*
 * Conversion failure that keeps the HttpRequestData being converted, so whoever catches it can see
 * which request failed; it is built either from a message or from a cause.
 */
package com.dalverix.repoconnector.services.http.converter;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.services.ServiceException;

public class ConverterException extends ServiceException {
	private static final long serialVersionUID = 3607439770403601858L;
	private HttpRequestData requestData;

	public ConverterException(HttpRequestData requestData, String message) {
		super(message);
		this.requestData = requestData;
	}
	
	public ConverterException(HttpRequestData requestData, Throwable cause) {
		super(cause);
		this.requestData = requestData;
	}
	
	public HttpRequestData getRequestData() {
		return requestData;
	}
}

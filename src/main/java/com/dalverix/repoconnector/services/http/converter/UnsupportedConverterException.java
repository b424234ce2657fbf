/*
 * Raised when no converter produced a result; it records the class name of the converter passed
 * in, which ConverterComposite sets to itself.
 */
package com.dalverix.repoconnector.services.http.converter;

import com.dalverix.repoconnector.model.HttpRequestData;

public class UnsupportedConverterException extends ConverterException {
	private static final long serialVersionUID = -5248964982790449584L;
	private String converterClassName;

	public UnsupportedConverterException(HttpRequestData requestData, PushConverter converter) {
		super(requestData, "Conversion isn't supported");
		this.converterClassName = converter.getClass().getName();
	}
	
	public String getConverterClassName() {
		return converterClassName;
	}
}

/*
 * Converts a request in two steps on one thread. A call whose context is not "push" tries each
 * injected converter in list order and keeps the first result in a thread-local. A later call with
 * context "push" returns that result and clears it, and fails if nothing was kept.
 */
package com.dalverix.repoconnector.services.http.converter;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("compositeConverter")
public class ConverterComposite implements PushConverter {
	@Autowired
	private List<PushConverter> converters;
	private ThreadLocal<PushImportRequest> cache = new ThreadLocal<>();

	/**
	 * Performes conversion of http request to common model.
	 */
	@Override
	public PushImportRequest convert(HttpRequestData request) throws ConverterException {
		PushImportRequest result = null;
		if (!"push".equals(request.getContext())) {
			for (PushConverter converter : converters) {
				try {
					result = converter.convert(request);
				} catch (ConverterException e) {
					continue;
				}
				// Reached only when convert returned without throwing; a null result still ends
				// the search and then fails as unsupported.
				break;
			}
			
			if (null == result) {
				throw new UnsupportedConverterException(request, this);
			}
			cache.set(result);
			return result;
		} else {
			result = cache.get();
			if (null == result) {
				throw new ConverterException(request, "The request wasn't previously converter");
			} else {
				cache.remove();
				return result;
			}
		}
	}
}

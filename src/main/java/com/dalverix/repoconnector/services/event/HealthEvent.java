/*
 * Spring application event reporting whether a named component works. The constructor chosen fixes
 * the state: the error constructor marks it failed, while the other two leave it OK, optionally
 * with parameters.
 */
package com.dalverix.repoconnector.services.event;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

public class HealthEvent extends ApplicationEvent {
	private static final long serialVersionUID = -5025509294074907820L;
	
	/**
	 * Starts true; only the constructor taking an error sets it to false.
	 */
	private boolean isOK = true;

	private String name;

	private Map<String, Object> parameters;

	private String error;

	public HealthEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public HealthEvent(Object source, String name, Map<String, Object> parameters) {
		super(source);
		this.name = name;
		this.parameters = parameters;
	}

	public HealthEvent(Object source, String name, String error) {
		super(source);
		this.name = name;
		this.error = error;
		this.isOK = false;
	}

	public boolean isOk() {
		return isOK;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public String getError() {
		return error;
	}

	@Override
	public String toString() {
		String result = null;
		if (isOK) {
			result = name + " is OK";
			// Parameters are appended only when present and non-empty, e.g. "db is OK" versus "db
			// is OK, parameters {size=3}".
			if (null != parameters && 0 < parameters.size()) {
				result += ", parameters " + parameters;
			}
		} else {
			result = name + " isn't working, error: " + error;
		}
		return result;
	}

}

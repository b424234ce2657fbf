/*
 * Vote event for an incoming push request, carrying the parsed push data and which hosting service
 * sent it.
 */
package com.dalverix.repoconnector.services.event;

import com.dalverix.repoconnector.model.HttpRequestData;
import com.dalverix.repoconnector.model.PushImportRequest;

public class PushRequestVoteEvent extends RequestVoteEvent {
	private static final long serialVersionUID = -3492587243349062849L;

	public enum Source {
		GITHUB,
		BEANSTALKAPP
	};
	
	private PushImportRequest pushData;
	private Source application;

	public PushRequestVoteEvent(Object source, HttpRequestData requestData, PushImportRequest pushData, Source application) {
		super(source, requestData);
		this.pushData = pushData;
		this.application = application;
	}
	
	public PushImportRequest getPushData() {
		return pushData;
	}

	/**
	 * Overrides ApplicationEvent.getSource with a narrower return type, so it yields the sending
	 * service, not the object passed as source.
	 */
	@Override
	public Source getSource() {
		return application;
	}
	
}

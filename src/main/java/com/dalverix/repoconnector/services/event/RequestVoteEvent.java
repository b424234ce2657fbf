package com.dalverix.repoconnector.services.event;

import com.dalverix.repoconnector.model.HttpRequestData;

import org.springframework.context.ApplicationEvent;

/**
 * Event carrying request data on which listeners vote; it counts as accepted
 * only if every vote accepted it.
 */
public class RequestVoteEvent extends ApplicationEvent {
	private static final long serialVersionUID = -4018120955458838323L;

	HttpRequestData requestData;
	private Boolean vote;

	public RequestVoteEvent(Object source, HttpRequestData requestData) {
		super(source);
		this.requestData = requestData;
	}

	public HttpRequestData getRequestData() {
		return requestData;
	}

	/**
	 * The first vote sets the result, and later votes are ANDed in, so one rejection is final.
	 */
	public void vote(boolean accept) {
		if (null == vote) {
			this.vote = accept;
		} else {
			this.vote &= accept;
		}
	}

	/**
	 * False when nobody has voted.
	 */
	public boolean isVoted() {
		return Boolean.TRUE.equals(vote);
	}


}

package com.dalverix.repoconnector.services.http.handlers;

import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.services.event.HealthEvent;
import com.dalverix.repoconnector.services.event.RequestVoteEvent;
import com.dalverix.repoconnector.services.manager.BrokerManager;
import com.dalverix.repoconnector.services.persistence.ResourcePersistenceService;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.glassfish.jersey.server.mvc.Viewable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.stereotype.Component;

/**
 * Handler for health checks
 */
@Component
@Path("/health")
public class HealthHandler implements ApplicationListener<RequestVoteEvent> {
	private static final String RESOURCES_MODEL_NAME = "resources";
	private static final String COMPONENTS_MODEL_NAME = "components";
	@Autowired
	private BrokerManager manager;
	@Autowired
	private ApplicationEventMulticaster listenerRegistry;
	@Autowired
	private ResourcePersistenceService persistenceService;

	/**
	 * JAX-RS GET method. Returns current health instances status
	 * 
	 * @return HTML page
	 */
	@GET
	@Produces({MediaType.TEXT_HTML})
	public synchronized Viewable getResponse() {
		// Collects every HealthEvent published while manager.check() runs, through a listener that
		// is registered only for this call; one request at a time, so that no request collects
		// another one's events.
		List<HealthEvent> componentsHealth = new ArrayList<>();
		ApplicationListener<HealthEvent> listener = componentsHealth::add;
		listenerRegistry.addApplicationListener(listener);
		try {
			manager.check();
		} finally {
			// Removed in finally so that a failing check does not leave the listener registered.
			// Otherwise listeners would pile up across requests.
			listenerRegistry.removeApplicationListener(listener);
		}
		// The model holds only the events gathered above. It is empty if the check published none.
		return new Viewable("/health", Collections.singletonMap(COMPONENTS_MODEL_NAME, componentsHealth));
	}

	/**
	 * JAX-RS GET method. Returns all persisted resources
	 * 
	 * @return HTML page
	 */
	@GET
	@Path("/db")
	@Produces({MediaType.TEXT_HTML})
	public Viewable getDb() {
		List<ResourcePersistentData> resources = persistenceService.findAll();
		return new Viewable("/resources", Collections.singletonMap(RESOURCES_MODEL_NAME, resources));
	}

	@Override
	public void onApplicationEvent(RequestVoteEvent event) {
		// Matches by prefix, so any context beginning with "health" is claimed. DalverixHandler
		// uses an exact match instead.
		if (event.getRequestData().getContext().startsWith("health")) {
			event.vote(true);
		}
	}
}

/*
 * Wraps the JMS broker bean as a startable, health-checked queue service. start registers the
 * import queue size gauge in the shared metric registry. stop shuts the broker down and blocks
 * until it has stopped. check publishes a health event built either from broker uptime and
 * connection counts or from its start failure. Nothing here calls broker.start; the broker is only
 * stopped and inspected.
 */
package com.dalverix.repoconnector.services.queue;

import com.codahale.metrics.MetricRegistry;
import com.dalverix.repoconnector.services.AbstractService;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.event.HealthEvent;

import jakarta.jms.JMSException;

import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveMQProvider extends AbstractService implements QueueProvider {
    
	private static final String HANDLED_CONNECTIONS_HEALTH_NAME = "handledConnections";
	private static final String CONNECTIONS_HEALTH_NAME = "connections";
	private static final String UPTIME_HEALTH_NAME = "uptime";
	private static Logger logger = LoggerFactory.getLogger(ActiveMQProvider.class);
	
	@Autowired
	@Qualifier("jmsBroker")
	private BrokerService broker;
	
	@Autowired
	private MetricRegistry metricRegistry;

	@Autowired
	private QueueImportSizeGauge queueGauge;
	
	/**
	 * Only registers the gauge, under the queue name followed by "count": a queue named imports
	 * gives "imports.count". The JMSException can only come from reading the queue name. Calling
	 * this twice against the same registry fails, because the metric name is already taken.
	 */
	@Override
	public void start() throws ServiceException {
		try {
			metricRegistry.register(MetricRegistry.name(queueGauge.getQueueName(), "count"), queueGauge);
			logger.info("Queue is started");
		} catch (JMSException e) {
			throw new ServiceException(e);
		}
	}
	
	@Override
	public void stop() throws ServiceException {
		try {
			// waitUntilStopped blocks until the broker finishes shutting down, so callers see a
			// fully stopped broker when stop returns.
			broker.stop();
			broker.waitUntilStopped();
			logger.info("Queue is stopped");
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	@Override
	public void check() {
		// The properties are gathered before the started test but are only sent when the broker is
		// running.
		Map<String,Object> properties = new HashMap<>();
		properties.put(UPTIME_HEALTH_NAME, broker.getUptime());
		properties.put(CONNECTIONS_HEALTH_NAME, broker.getCurrentConnections());
		properties.put(HANDLED_CONNECTIONS_HEALTH_NAME, broker.getTotalConnections());

		// A running broker reports uptime and connection counts; otherwise the event carries only
		// the start exception message, or that the broker is not started when there is none.
		if (broker.isStarted()) {
			fireEvent(new HealthEvent(this, getClass().getSimpleName(), properties));
		} else {
			Throwable startException = broker.getStartException();
			fireEvent(new HealthEvent(this, getClass().getSimpleName(),
					null == startException ? "Broker is not started" : startException.getMessage()));
		}
	}
}

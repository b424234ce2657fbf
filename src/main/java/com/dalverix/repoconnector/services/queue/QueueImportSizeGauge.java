/*
 * Reports the number of messages waiting in the import queue as a metric. Each getValue call opens
 * its own connection, browses the queue and counts the entries without consuming them, then closes
 * the connection.
 */
package com.dalverix.repoconnector.services.queue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.QueueConnection;
import jakarta.jms.QueueConnectionFactory;
import jakarta.jms.QueueSession;
import jakarta.jms.Session;

import java.util.Enumeration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QueueImportSizeGauge implements Gauge<Long> {
	
	@Autowired
	private Queue queue;
	
	@Autowired
	private QueueConnectionFactory factory;

	@Autowired
	private MetricRegistry metricRegistry;
	
	public String getQueueName() throws JMSException {
		return queue.getQueueName();
	}
	
	@Override
	public Long getValue() {
		QueueConnection queueConn = null;
		long numMsgs = 0;
		try {
			queueConn = factory.createQueueConnection();
			QueueSession queueSession = queueConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		    QueueBrowser queueBrowser = queueSession.createBrowser(queue);
		    // The connection must be started before the browser enumeration delivers any messages.
		    queueConn.start();
		    for(@SuppressWarnings("rawtypes") Enumeration e = queueBrowser.getEnumeration(); e.hasMoreElements();) {
		        e.nextElement();
		        numMsgs++;
		    }
		} catch (JMSException e) {
			throw new RuntimeException(e);
		} finally {
			// Close failures are ignored so they do not replace the count or an exception already
			// thrown.
			if( null != queueConn ){
				try { queueConn.close(); } catch (JMSException e) { }
			}
		}
		return numMsgs;
	}

}

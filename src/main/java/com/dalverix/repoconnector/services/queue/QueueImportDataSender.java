/*
 * Fulfils the importer contract by enqueuing the request instead of importing it. Each call sends
 * one ObjectMessage through the importSender JmsTemplate and returns an empty result list. Every
 * message carries an ActiveMQ group id and a scheduled delivery delay.
 */
package com.dalverix.repoconnector.services.queue;

import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.SystemProperties;
import com.dalverix.repoconnector.services.importer.Importer;
import com.dalverix.repoconnector.services.vcs.AbstractRepositoryProtocol;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

@Component("proxyImporter")
public class QueueImportDataSender implements Importer<ImportRequest> {
    

	@Autowired
	@Qualifier("importSender")
	private JmsTemplate sender;

	@Value("${queue.messages.quietPeriod}")
	private Long quietPeriod;

	@Override
	public List<ImportResult> importData(final ImportRequest data)
			throws ServiceException {
		sender.send(new MessageCreator() {
			@Override
			public Message createMessage(Session session)
					throws JMSException {
				ObjectMessage message = session.createObjectMessage(data);
				String groupId;
				// SVN requests are grouped per branch, and all other types per repository without
				// the branch. For non-SVN repositories every branch therefore shares one group,
				// which ActiveMQ delivers to a single consumer in order.
				if( data.getRepositoryKey().getType() == RepositoryType.SVN ){
				    groupId = AbstractRepositoryProtocol.toIdentifierString(data.getRepositoryKey());
				} else {
				    groupId = AbstractRepositoryProtocol.toIdentifierStringWithOutBranch(data.getRepositoryKey());
				}
				message.setStringProperty("JMSXGroupID", groupId);
				// The quiet period, configured in seconds, becomes the scheduled delay in
				// milliseconds: if MS_IN_SECOND is 1000, a value of 30 delays delivery by 30000
				// ms.
				message.setLongProperty("AMQ_SCHEDULED_DELAY", quietPeriod * SystemProperties.MS_IN_SECOND);
				return message;
			}
		});
		return Collections.emptyList();
	}
}

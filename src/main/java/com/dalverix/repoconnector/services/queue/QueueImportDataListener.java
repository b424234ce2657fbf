/*
 * Consumes import requests from the JMS queue and hands each one to the importer registered for
 * its exact runtime class. init runs once after injection: it scans every Importer bean, reads the
 * type argument each declares for Importer, and fills a class-to-importer map. onMessage then only
 * reads that map. Log lines for a message carry its project, repository and import type through
 * MDC.
 */
package com.dalverix.repoconnector.services.queue;

import com.dalverix.repoconnector.model.ImportRequest;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.services.importer.Importer;

import jakarta.annotation.PostConstruct;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.ObjectMessage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("importListener")
@Lazy
public class QueueImportDataListener implements MessageListener {
    
	private static Logger logger = LoggerFactory.getLogger(QueueImportDataListener.class);
	
	@Autowired
	private ApplicationContext context;
	
	/**
	 * Filled only in init. Keys are concrete data classes, so a request whose class is a subclass
	 * of a key finds no importer here.
	 */
	private Map<Class<?>, Importer<ImportRequest>> importersByDataClass = new HashMap<>();

	@PostConstruct public void init(){
		Map<String, Importer> beans = context.getBeansOfType(Importer.class);
		for( Importer<ImportRequest> importer : beans.values() ){
		    // ultimateTargetClass unwraps Spring proxies, so the generic interfaces of the real
		    // importer class are inspected rather than those of the proxy.
		    Class<?> dataClass = getActualGenericArgument(AopProxyUtils.ultimateTargetClass(importer));
		    // Interface type arguments are skipped. When several importers declare the same class,
		    // the first one met in getBeansOfType iteration order wins.
		    if( !dataClass.isInterface() && !importersByDataClass.containsKey(dataClass) ){
			importersByDataClass.put(dataClass, importer);
			logger.info("Importer {} is assigned to handle {} data", importer, dataClass.getSimpleName());
		    }
		}
	}
	
	@Override
	public void onMessage(Message message) {
		try {
			ObjectMessage commitMessage = (ObjectMessage)message;
			ImportRequest data = (ImportRequest)commitMessage.getObject();
			MDC.put("projectId", data.getProjectId());
			MDC.put("repositoryKey", data.getRepositoryKey().toString());
			MDC.put("type", data.getImportType().name());
			logger.info("Import event {} has received from queue", data.getClass().getSimpleName());
			Importer<ImportRequest> importer = importersByDataClass.get(data.getClass());
			logger.info("Importer {} is used to handle the event", importer);
			List<ImportResult> result = importer.importData(data);
			logger.info("Import event is processed successfully. Result {}", result);
		} catch( Exception e ){ 
			throw new RuntimeException("Import event processing error", e);
		} finally {
			// Clearing in finally keeps these keys from leaking into the next message handled on
			// the same thread, whether or not the import failed.
			MDC.clear();
		}
		
	}

    /**
     * Walks from the given class up through its superclasses, checking at each level only the
     * interfaces that class lists directly. The first Importer<X> found yields X; null is returned
     * when none is found.
     */
    private Class<?> getActualGenericArgument(Class<?> importerClass){
	Class<?> argument = null;
	for( Class<?> clazz = importerClass ; null == argument && null != clazz; clazz = clazz.getSuperclass() ){
	    for( Type t : clazz.getGenericInterfaces() ){
		if( t instanceof ParameterizedType && Importer.class.equals(((ParameterizedType) t).getRawType())){
		    argument = (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
		    break;
		}
	    }
	}
	return argument;
    }
}

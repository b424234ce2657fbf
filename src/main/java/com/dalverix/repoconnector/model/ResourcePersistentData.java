/*
 * Adds a settable last-modified date and a locales mapping to resource identity and path rules,
 * and requires Serializable.
 */
package com.dalverix.repoconnector.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface ResourcePersistentData extends ResourceData, TranslationEvaluationData, Serializable {

    Date getLastModified();

    void setLastModified(Date lastModified);

    Map<String, String> getLocalesMapping();

}

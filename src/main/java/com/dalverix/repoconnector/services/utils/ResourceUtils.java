/*
 * Null-safe checks on a resource: download needs a non-blank path expression, and locale support
 * needs the locale id among the mapping keys.
 */
package com.dalverix.repoconnector.services.utils;

import com.dalverix.repoconnector.model.ResourcePersistentData;

import org.apache.commons.lang3.StringUtils;

public class ResourceUtils {

    public static boolean isSupportsDownload(ResourcePersistentData resource) {

        return null != resource && StringUtils.isNotBlank(resource.getPathExpression());
    }

    public static boolean isSupportsLocale(ResourcePersistentData resource, String localeId) {

        return null != resource && resource.getLocalesMapping().containsKey(localeId);
    }
}

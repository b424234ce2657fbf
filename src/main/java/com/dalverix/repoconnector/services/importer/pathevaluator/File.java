/*
 * Wraps a path string and exposes its parts through Commons IO FilenameUtils for use in path
 * templates.
 */
package com.dalverix.repoconnector.services.importer.pathevaluator;

import org.apache.commons.io.FilenameUtils;

public class File
{
    private String fullName;

    public File(String fullName)    {
        this.fullName = fullName;
    }

    /**
     * e.g. "res/values/strings.xml" gives path "res/values/", name "strings.xml", extension "xml"
     * and base name "strings".
     */
    public String getPath() {
        return FilenameUtils.getPath(fullName);
    }
    public String getName() {
        return FilenameUtils.getName(fullName);
    }
    public String getExtension() {
        return FilenameUtils.getExtension(fullName);
    }
    public String getBaseName() {
        return FilenameUtils.getBaseName(fullName);
    }
    public String getFullName() {
        return fullName;
    }
}

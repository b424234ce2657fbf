// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Translation progress of one file in one locale, in strings. fileType is the name of the
 * {@link FileType} the file was uploaded as.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class FileLocaleStatusResponse
{
    private String fileUri;
    private String fileType;
    private String localeId;
    private Date lastUploaded;
    private int totalStringCount;
    private int authorizedStringCount;
    private int completedStringCount;
    private int excludedStringCount;
}

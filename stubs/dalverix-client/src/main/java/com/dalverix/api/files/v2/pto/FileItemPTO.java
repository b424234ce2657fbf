// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** A file of a project listing. fileType is the name of a {@link FileType}. */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class FileItemPTO
{
    private String fileUri;
    private String fileType;
    private Date lastUploaded;
}

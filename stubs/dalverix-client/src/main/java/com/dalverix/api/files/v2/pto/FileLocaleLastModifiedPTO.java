// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** When the locale's translation of a file last changed (null: never). */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class FileLocaleLastModifiedPTO
{
    private String localeId;
    private Date lastModified;
}

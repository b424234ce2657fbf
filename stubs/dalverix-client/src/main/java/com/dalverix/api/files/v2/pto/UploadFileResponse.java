// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Result of an upload: the stored file URI, whether it replaced a file, and its size in strings and words. */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UploadFileResponse
{
    private String fileUri;
    private boolean overWritten;
    private int stringCount;
    private int wordCount;
}

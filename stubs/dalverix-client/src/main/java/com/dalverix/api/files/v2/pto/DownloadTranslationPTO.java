// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

import javax.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Query of a translation download. includeOriginalStrings: fill untranslated strings with the
 * original text (and answer the original file when nothing is translated yet).
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DownloadTranslationPTO
{
    @QueryParam("fileUri")
    private String fileUri;
    @QueryParam("retrievalType")
    private RetrievalType retrievalType;
    @QueryParam("includeOriginalStrings")
    private Boolean includeOriginalStrings;
}

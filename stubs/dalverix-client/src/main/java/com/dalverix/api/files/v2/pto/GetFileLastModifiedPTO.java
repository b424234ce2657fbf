// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

import javax.ws.rs.QueryParam;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Query of last-modified dates: the file and, optionally, the time after which changes count, as
 * "yyyy-MM-dd'T'HH:mm:ss" in UTC.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetFileLastModifiedPTO
{
    @QueryParam("fileUri")
    private String fileUri;
    @QueryParam("lastModifiedAfter")
    private String lastModifiedAfter;
}

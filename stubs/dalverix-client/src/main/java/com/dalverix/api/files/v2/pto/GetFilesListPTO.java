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

/** Paging of a file listing (query parameters limit and offset; null leaves them out). */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetFilesListPTO
{
    @QueryParam("limit")
    private Integer limit;
    @QueryParam("offset")
    private Integer offset;
}

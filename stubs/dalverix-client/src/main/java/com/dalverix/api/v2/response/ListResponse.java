// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.v2.response;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The data of a listing call: the items and, where the API counts them, the total. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ListResponse<T>
{
    private Integer totalCount;
    private List<T> items = new ArrayList<>();
}

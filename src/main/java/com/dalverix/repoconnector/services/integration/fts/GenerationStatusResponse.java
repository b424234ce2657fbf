/*
 * Reply to getGenerationStatus: a list of status items, each carrying its own itemKey.
 */
package com.dalverix.repoconnector.services.integration.fts;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class GenerationStatusResponse {

    private List<GenerationStatusResponseItem> items;
}

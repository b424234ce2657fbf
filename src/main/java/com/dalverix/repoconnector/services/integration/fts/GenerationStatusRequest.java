/*
 * JSON body for getGenerationStatus, batching several status queries into one call as a list.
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
public class GenerationStatusRequest {

    private List<GenerationStatusRequestItem> items;
}

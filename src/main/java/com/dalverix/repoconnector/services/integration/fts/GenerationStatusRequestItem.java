/*
 * One status query in a batch, repeating the generateTranslation fields plus an itemKey that
 * labels the query; Lombok supplies accessors and both constructors.
 */
package com.dalverix.repoconnector.services.integration.fts;

import com.dalverix.api.files.v2.pto.RetrievalType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class GenerationStatusRequestItem {

    private String itemKey;
    private String fileUri;
    private List<String> locales;
    private RetrievalType retrievalType;
    private boolean includeOriginalContent;
    private boolean debugMode;
}

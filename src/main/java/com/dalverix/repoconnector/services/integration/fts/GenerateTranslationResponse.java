/*
 * Reply to generateTranslation, carrying only the time generation started on the server.
 */
package com.dalverix.repoconnector.services.integration.fts;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class GenerateTranslationResponse {

    private Date generationStartedAt;
}

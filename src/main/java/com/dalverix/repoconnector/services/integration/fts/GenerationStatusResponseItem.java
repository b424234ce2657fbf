/*
 * Status of one queried item; FtsBuildReadiness combines its three states with generatedAt to
 * choose between download, regeneration, waiting and failure.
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
public class GenerationStatusResponseItem {

    private String itemKey;
    private DownloadState downloadState;
    private GenerationState generationState;
    private TrackingState trackingState;
    private Date generatedAt;
    private String errorCode;
}

/*
 * Flattens one extract and one staging execution, plus company and parent names already resolved
 * by the caller, into a row of strings and numbers for the health-check response. Dates become
 * text through a single fixed pattern, and the run's duration is derived from the start and end
 * dates. @Data supplies the getters, setters, equals, hashCode and toString.
 */
package com.dortevan.contentextract.staging;

import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.STGExecution;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import lombok.Data;

@Data
class StagingExecutionHealthDto {

    /**
     * Shared by every instance; DateTimeFormatter is immutable, so one static copy can serve
     * concurrent requests.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Long extractId;
    private String extractName;
    private String extractCompanyName;
    private Long duration;
    private String extractCreatedBy;
    private Long executionId;
    private Long batchId;
    private String message;
    private Long contentVersion;
    private String startDate;
    private String endDate;
    private String status;
    private String extractModifiedBy;
    private String lastUpdateDate;
    private String extractCompanyKey;
    private String extractParentCompanyName;


    StagingExecutionHealthDto(CFGExtract extract, STGExecution execution, String companyName, String parentName) {

        // A null extract leaves every extract field and both company names null, while the
        // execution fields are still filled.
        if (extract != null) {
            extractId = extract.getExtractId();
            extractName = extract.getName();
            extractCompanyKey = extract.getCompanyKey();
            extractCompanyName = companyName;
            extractParentCompanyName = parentName;
            extractCreatedBy = extract.getCreatedBy();
            lastUpdateDate = (extract.getLastUpdateDate() != null) ? extract.getLastUpdateDate().format(dateFormat) : null;
            if (extract.getLastUpdatedBy() != null) {
                extractModifiedBy = extract.getLastUpdatedBy();
            }
        }
        // execution is dereferenced without a check, so it must not be null.
        executionId = execution.getStagingExecutionsId();
        batchId = execution.getBatchId();
        message = execution.getMessage();
        contentVersion = execution.getContentVersion();
        if (execution.getStartDate() != null) {
            startDate = execution.getStartDate().format(dateFormat);
        }
        if (execution.getEndDate() != null) {
            endDate = execution.getEndDate().format(dateFormat);
        }
        if (execution.getStatus() != null) {
            status = execution.getStatus().toString();
        }
        if (execution.getStartDate() != null && execution.getEndDate() != null ) {
            // Counts whole seconds from start to end: a start of 10:00:00 and an end of 10:02:30
            // give 150. It stays null unless both dates are set.
            duration = ChronoUnit.SECONDS.between(execution.getStartDate(), execution.getEndDate());
        }
    }
}

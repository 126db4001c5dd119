package com.dortevan.contentextract.staging.services.stagingservice;

import com.dortevan.persistencelayer.entities.STGExecution;

/**
 * Interface for the StagingService class
 *
 */
public interface IStagingService {

    /**
     * Run the staging code for the specific extractId.
     *
     * @param extractId extractId to process
     */
    void executeStagingProcess(Long extractId);

    /**
     * Run the staging code for all of the extract configurations.
     */
    void executeStagingProcess();

    /**
     * Search for a previous execution that might have been interrupted
     *
     * @return previous execution in pending state or null if no previous execution found
     */
    STGExecution findPreviousPendingExecution();
}

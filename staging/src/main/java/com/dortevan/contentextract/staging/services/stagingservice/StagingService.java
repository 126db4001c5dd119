/*
 * Runs the staging process and finds an interrupted earlier run. Both executeStagingProcess
 * overloads log a start time, call deleteOrphanedData and then buildStagingData. One passes only
 * the given id; the other passes every id from the extract configuration service and runs on the
 * cron schedule from the cron.expression property. findPreviousPendingExecution asks the execution
 * DAO for the next execution id, steps back by one, and returns that execution only when its
 * status is PENDING.
 */
package com.dortevan.contentextract.staging.services.stagingservice;

import com.dortevan.contentextract.staging.domain.domainservices.extractconfigservice.IExtractConfigService;
import com.dortevan.contentextract.staging.services.stagingprocessservice.IStagingProcessService;
import com.dortevan.persistencelayer.daos.contentextract.ISTGExecutionDao;
import com.dortevan.persistencelayer.entities.STGExecution;
import com.dortevan.persistencelayer.entities.util.StatusValue;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Optional;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service to run the staging process
 *
 */
@Service
public final class StagingService implements IStagingService {

    private static final Logger LOG = ESAPI.getLogger(StagingService.class);

    private final IStagingProcessService stagingProcessService;

    private final IExtractConfigService extractConfigService;

    private final ISTGExecutionDao executionDao;

    /**
     * Constructor
     *
     * @param stagingProcessService Staging Process Service
     * @param extractConfigService Extract Configuration Service
     * @param executionDao Execution DAO
     */
    @Autowired
    public StagingService(IStagingProcessService stagingProcessService, IExtractConfigService extractConfigService,
            ISTGExecutionDao executionDao) {
        this.stagingProcessService = stagingProcessService;
        this.extractConfigService = extractConfigService;
        this.executionDao = executionDao;
    }

    /** {@inheritDoc} */
    @Override
    public void executeStagingProcess(Long extractID) {
        LocalDateTime startTime = LocalDateTime.now();
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Run staging for extractId %s at: %s", extractID, startTime));

        // Orphan cleanup runs before the build in both overloads, so the build never starts until
        // deleteOrphanedData returns.
        stagingProcessService.deleteOrphanedData();
        // singletonList gives an immutable one-element list; a null extractID is passed on as a
        // list holding a single null.
        stagingProcessService.buildStagingData(Collections.singletonList(extractID));
    }

    /** {@inheritDoc} */
    @Override
    @Scheduled(cron = "${cron.expression}")
    public void executeStagingProcess() {
        LocalDateTime startTime = LocalDateTime.now();
        LOG.info(Logger.EVENT_UNSPECIFIED, "Starting staging service at: " + startTime);

        stagingProcessService.deleteOrphanedData();
        stagingProcessService.buildStagingData(this.extractConfigService.getAllExtractIds());
    }

    /** {@inheritDoc} */
    @Override
    public STGExecution findPreviousPendingExecution() {
        STGExecution result = null;
        // When the DAO gives an empty Optional, no lookup is made and null is returned.
        Optional<Long> nextExecutionId = executionDao.getNextExecutionId();

        if (nextExecutionId.isPresent()) {
            // Example: if the next execution id is 42, execution 41 is loaded.
            long previousExecutionId = nextExecutionId.get() - 1;
            STGExecution previousExecution = executionDao.findOne(previousExecutionId);

            // A null from findOne, or any status other than PENDING, leaves the result null.
            if (null != previousExecution && previousExecution.getStatus() == StatusValue.PENDING) {
                result = previousExecution;
            }
        }

        return result;
    }
}

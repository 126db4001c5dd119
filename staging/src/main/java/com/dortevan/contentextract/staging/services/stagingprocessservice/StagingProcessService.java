/*
 * Builds staging data for a list of extracts against the latest successful source batch, and
 * purges staging data whose extract configuration no longer exists. buildStagingData first deletes
 * older source batches, then sorts each extract into a large or small thread pool by its size
 * limits and waits for every task. Each task writes a PENDING execution record tagged with this
 * JVM's process id, decides whether the extract is eligible, runs it and then updates or deletes
 * that record. On shutdown, pending records of this process can be set to ERROR and both pools are
 * shut down.
 */
package com.dortevan.contentextract.staging.services.stagingprocessservice;

import com.dortevan.contentextract.staging.domain.ExtractConfiguration;
import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.contentextract.staging.domain.domainservices.extractconfigservice.IExtractConfigService;
import com.dortevan.contentextract.staging.domain.domainservices.sourcebatchdataservice.ISourceBatchDataService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingdataservice.IStagingDataService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingdataservice.StagingDataService;
import com.dortevan.contentextract.staging.domain.domainservices.staginglocationservice.IStagingLocationService;
import com.dortevan.contentextract.staging.domain.domainservices.stagingproductservice.IStagingProductService;
import com.dortevan.contentextract.staging.util.DateUtils;
import com.dortevan.persistencelayer.daos.contentextract.ISRCBatchDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGExecutionDao;
import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.STGExecution;
import com.dortevan.persistencelayer.entities.util.EligibleValue;
import com.dortevan.persistencelayer.entities.util.StatusValue;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Service to process the data on the STG tables.
 * This process also includes cleanup of old batches of source data.
 */
@Service
public class StagingProcessService implements IStagingProcessService {

    /** OWASP Enterprise Security API Logger implementation. */
    private static final Logger LOG = ESAPI.getLogger(StagingProcessService.class);

    /** How long the shutdown hook waits for the thread that created this bean */
    private static final long MAIN_THREAD_WAIT_MILLIS = 5000L;

    /**
     * Execution records: created per task, queried for pending or last successful runs, and
     * deleted or updated when a task ends.
     */
    private final ISTGExecutionDao stgExecutionDao;

    private final IExtractConfigService extractConfigService;

    /**
     * Used only to look up the id of the last successful source batch run.
     */
    private final ISRCBatchDao srcBatchDao;

    /**
     * Runs the staging scripts for one batch and deletes staging data, either by content version
     * after a failure or entirely for an orphaned extract.
     */
    private final IStagingDataService stagingDataService;

    /**
     * Deletes old source batch data during cleanup.
     */
    private final ISourceBatchDataService sourceBatchDataService;

    /**
     * Supplies the number of states of an extract, one input to the large or small decision.
     */
    private final IStagingLocationService stagingLocationService;

    /**
     * Supplies the product category count of an extract for the batch, another input to the large
     * or small decision.
     */
    private final IStagingProductService stagingProductService;

    /**
     * Fixed pool that runs only extracts judged big by isBigExtract; its size comes from
     * largeExtractThreadNumber.staging (default 1).
     */
    private final ExecutorService largeExtractExecutor;

    /**
     * Fixed pool for every other extract; its size comes from threadsNum.staging (default 3).
     */
    private final ExecutorService smallExtractExecutor;

    /** Id for the current process for marking in STG execution for tracking pending status during server shutdown*/
    private final String processId;

    /** whether to change the pending status to error during server shutdown */
    @Value("${switch.change.pending.flag: true}")
    private Boolean switchChangePendingFlag;

    /**
     * Field-injected, so it is still null inside the constructor; it is read only later, in
     * isBigExtract.
     */
    @Autowired
    private StagingProcessLimits stagingProcessLimits;

    /**
     * Stores the collaborators, builds both pools and registers the JVM shutdown hook; a thread
     * count of zero or less makes Executors.newFixedThreadPool throw IllegalArgumentException.
     */
    @Autowired
    public StagingProcessService(final ISTGExecutionDao givenStgExecutionDao,
                                 final IExtractConfigService givenExtractConfigService,
                                 final ISRCBatchDao givenSrcBatchDao,
                                 final IStagingDataService givenStagingDataService,
                                 final ISourceBatchDataService givenSourceBatchDataService,
                                 final IStagingLocationService givenStagingLocationService,
                                 final IStagingProductService givenStagingProductService,
                                 @Value("${threadsNum.staging:3}")
                                 final Integer givenThreadNum,
                                 @Value("${largeExtractThreadNumber.staging:1}")
                                 final Integer givenLargeExtractThreadNum,
                                 @Value("${switch.change.pending.flag:true}")
                                 final Boolean changeStatus) {
        stgExecutionDao = givenStgExecutionDao;
        extractConfigService = givenExtractConfigService;
        srcBatchDao = givenSrcBatchDao;
        stagingDataService = givenStagingDataService;
        sourceBatchDataService = givenSourceBatchDataService;
        stagingLocationService = givenStagingLocationService;
        stagingProductService = givenStagingProductService;

        // The JVM runtime name is written on each execution record, so setPendingStatusToError can
        // target only the pending rows of this process.
        processId = ManagementFactory.getRuntimeMXBean().getName();

        final int threadNum = givenThreadNum;
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Create fixedThreadPool for small extracts with %d threads", threadNum));
        smallExtractExecutor = Executors.newFixedThreadPool(threadNum);

        final int largeExtractThreadNumber = givenLargeExtractThreadNum;
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Create fixedThreadPool for large extracts with %d threads", largeExtractThreadNumber));
        largeExtractExecutor = Executors.newFixedThreadPool(largeExtractThreadNumber);

        // The hook captures the thread running this constructor and later joins it during JVM
        // shutdown.
        registerShutdownHook();

        // The constructor argument replaces any value the field injection set.
        switchChangePendingFlag = changeStatus;

    }

    /**
     * Finds extract ids that still have execution records but no configuration, and purges their
     * execution records and staging data one extract at a time.
     */
    @Override
    public void deleteOrphanedData() {
        LOG.info(Logger.EVENT_UNSPECIFIED, "Started to delete orphaned data at: " + LocalDateTime.now());
        // Null ids are dropped so deleteAllStagingData never receives one.
        final List<Long> idsWithoutAConfig = stgExecutionDao.findAllExtractIdsWithoutAConfig().stream()
                                                    .filter(Objects::nonNull)
                                                    .collect(Collectors.toList());
        // The guard avoids building the joined id string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(Logger.EVENT_UNSPECIFIED, "The following extract Ids will be purged from the Staging tables: "
                    + idsWithoutAConfig.stream().map(Object::toString).collect(Collectors.joining(", ", "[", "]")));
        }
        idsWithoutAConfig.forEach(this::deleteAllStagingData);
        LOG.info(Logger.EVENT_UNSPECIFIED, "Completed deleting orphaned data at: " + LocalDateTime.now());
    }

    /**
     * Runs asynchronously, so the caller returns at once while this thread waits for every extract
     * task to finish inside processExtracts.
     */
    @Async
    @Override
    public void buildStagingData(final List<Long> givenExtractIds) {
        final LocalDateTime startTime = LocalDateTime.now();
        LOG.info(Logger.EVENT_UNSPECIFIED, "Started to parallelly build staging data at: " + startTime);

        // With no extract ids or no successful batch, nothing is cleaned or processed; only the
        // timing lines are logged.
        if (givenExtractIds == null || givenExtractIds.isEmpty()) {
            LOG.info(Logger.EVENT_UNSPECIFIED, "No extract configurations were given or found to process.");
        } else {
            final Optional<Long> potentialBatchId = srcBatchDao.findLastSuccessfulBatchRunBatchId();
            if (!potentialBatchId.isPresent()) {
                LOG.info(Logger.EVENT_UNSPECIFIED, "No successful batch could be found to process.");
            } else {
                final Long batchId = potentialBatchId.get();
                // Cleanup runs before processing and removes only batches below batchId, so the
                // batch about to be processed is never deleted.
                cleanupBatches(batchId);
                processExtracts(givenExtractIds, batchId);
                LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Completed processing and cleanup for batch: %s",
                                                                 batchId));
            }
        }

        final LocalDateTime endTime = LocalDateTime.now();
        LOG.info(Logger.EVENT_UNSPECIFIED, "Staging process complete at: " + endTime);

        // Splits the duration into hours, the leftover minutes and the leftover seconds; for 3725
        // seconds: toHours 1, toMinutes 62 gives 62 - 60 = 2 minutes, and 3725 - 62*60 = 5
        // seconds.
        final Duration elapsedTime =  Duration.between(startTime, endTime);
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format(
                "Total elapsed time for for this staging run was %s hours, %s minutes, %s seconds.",
                elapsedTime.toHours(),
                (elapsedTime.toMinutes() - (elapsedTime.toHours() * 60L)),
                (elapsedTime.toMillis() / 1000L) - (elapsedTime.toMinutes() * 60L)
        ));
    }

    /**
     * Deletes source batches up to givenBatchId - 1, but keeps the batches that pending executions
     * still use and the batch of an execution that finished less than a minute ago.
     */
    private void cleanupBatches(final Long givenBatchId) {
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Cleaning up all batch data for batches with key lower "
                + "than: %s", givenBatchId));
        // The batch ids of pending executions go into the skip list so running extracts keep their
        // source data.
        final List<Long> skipBatchIds = stgExecutionDao.findBatchIdsFromPendingExecutions();

        final STGExecution latestFinishedExecution = stgExecutionDao.findLatestFinishedExecution();
        if (latestFinishedExecution != null) {
            final LocalDateTime endDate = latestFinishedExecution.getEndDate();
            // An execution that ended under a minute ago, as measured by DateUtils, also keeps its
            // batch; a null end date adds nothing.
            if (endDate != null && DateUtils.getMinutesBetween(endDate, LocalDateTime.now()) < 1) {
                skipBatchIds.add(latestFinishedExecution.getBatchId());
            }
        }
        // With last successful batch 42, batches up to and including 41 are deleted, apart from
        // the ids in the skip list.
        sourceBatchDataService.deleteBatchesUpToInclusive(givenBatchId - 1L, skipBatchIds);
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Completed cleaning up all batch data for batches with "
                + "key lower than: %s", givenBatchId));
    }

    /**
     * Decides the pool for an extract from its state count, its product category count for the
     * batch and its includePostal4 flag; throws ExtractProcessingException when the configuration
     * cannot be found.
     */
    private boolean isBigExtract(final Long givenExtractId, final Long givenBatchId) {
        final ExtractConfiguration extractConfiguration = getExtractConfiguration(givenExtractId, givenBatchId);
        final CFGExtract extract = extractConfiguration.getExtract();

        final int states = stagingLocationService.getStatesNumberOfExtract(extractConfiguration);
        final long productCategoryCount = stagingProductService.getProductCategoryNum(givenBatchId, extractConfiguration);

        // Boolean.TRUE.equals treats a null includePostal4 as false.
        return (stagingProcessLimits.isBigExtract(productCategoryCount, states, (Boolean.TRUE.equals(extract.getIncludePostal4()))));
    }

    private void processExtracts(final List<Long> extractIds, final Long batchId) {

        // Classification runs here on the calling thread, one extract after another, before any
        // task is submitted.
        final List<Future> futureList = extractIds.stream().map(extractId -> {
            try {
                if (isBigExtract(extractId, batchId)) {
                    return largeExtractExecutor.submit(() -> execute(extractId, batchId));
                } else {
                    return smallExtractExecutor.submit(() -> execute(extractId, batchId));
                }
            } catch (final ExtractProcessingException e) {
                LOG.error(Logger.EVENT_FAILURE, String.format("EXTRACT_ID %s got exception %s", extractId, e.getMessage()), e);
                // If classification fails, an ERROR execution record is written at once and no
                // task is submitted for that extract.
                populateErrorExecutionRecord(extractId, batchId, e.getMessage());
                return null;
            }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

        // Waits on each future in submission order; a failed or interrupted task is only logged,
        // so the remaining futures are still awaited and nothing is rethrown.
        futureList.forEach(future -> {
            try {
                future.get();
            } catch (final InterruptedException | ExecutionException e) {
                LOG.error(Logger.EVENT_FAILURE, "process extract exception: ", e);
                LOG.error(Logger.EVENT_FAILURE, "process extract exception cause: ", e.getCause());
            }
        });
    }

    /**
     * Method takes an extract_config id and executes the staging scripts for that extract.  The steps are as follows:
     * - creates an 'execution' record for the extract at hand, populated with start date/time and PROCESS_ID.
     *   if a previous execution for the extract is still pending, the status is set to CANCELLED and the record
     *   is deleted.
     * - executes the extract
     * - when extract completes or exceptions are thrown, populates a 'message', end date/time, and status.  if there
     *   were exceptions, these are captured in the 'message' field.  otherwise, status is set to COMPLETE.
     */
    private void execute(final Long extractId, final Long batchId) {
        // Puts the extract id into the logging context of this pool thread; MDC.clear at the end
        // removes it before the thread is reused.
        MDC.put("extractId", "" + extractId);

        final LocalDateTime startTime = LocalDateTime.now();
        // create execution record to mark the start of the process
        final STGExecution execution = new STGExecution();

        String companyName = null;
        String extractName = null;
        Long contentVersion = null;

        // These defaults hold if populateExecutionRecord throws, so the finally block takes the
        // update path with ERROR status.
        StatusValue statusValue = StatusValue.ERROR;
        EligibleValue isEligible = EligibleValue.NOElIGIBLE;

        String message = null;
        LocalDateTime endTime;
        try {
            // The PENDING record is saved first so it has an id, which the eligibility check then
            // excludes when it looks for other pending executions.
            contentVersion = populateExecutionRecord(extractId, batchId, execution);
            isEligible = isExtractEligibleForProcessing(extractId, batchId, execution.getStagingExecutionsId());

            // A cancelled execution skips loading the configuration and running anything; its own
            // record is deleted in the finally block.
            if (isEligible == EligibleValue.CANCEL) {
                statusValue = StatusValue.CANCELLED;
            } else {
                // Throws if the configuration was deleted meanwhile, which sends control to the
                // catch block.
                final ExtractConfiguration extractConfiguration = getExtractConfiguration(extractId, batchId);
                companyName = extractConfiguration.getExtract().getCompanyName();
                extractName = extractConfiguration.getExtract().getName();
                if (isEligible == EligibleValue.NOElIGIBLE) {
                    LOG.info(Logger.EVENT_UNSPECIFIED, String.format("No new batch data has been found for extract "
                                    + "company: %s, name: %s, batch key: %s, and the extract configuration has not "
                                    + "been updated after the last successful execution. the extract will NOT be "
                                    + "processed.", extractConfiguration.getExtract().getCompanyName(),
                            extractConfiguration.getExtract().getName(),
                            batchId));
                } else if (isEligible == EligibleValue.ELIGIBLE) {
                    LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Started to process batch: %s for company: %s, "
                                    + "extract: %s at: %s extractID: %s", batchId, extractConfiguration.getExtract()
                                    .getCompanyName(), extractConfiguration.getExtract().getName(),
                            LocalDateTime.now(), extractConfiguration.getExtractId()));
                    stagingDataService.processBatch(extractConfiguration, batchId, contentVersion);
                } else {
                    LOG.error(Logger.EVENT_FAILURE, String.format("Wrong isEligile %s", isEligible));
                }
                // COMPLETE is set for ELIGIBLE, NOElIGIBLE and any other value alike; the finally
                // block then tells NOElIGIBLE apart.
                statusValue = StatusValue.COMPLETE;
            }
        } catch (final Exception e) {
            // update the execution record appropriately
            LOG.error(Logger.EVENT_FAILURE, String.format("Staging process failed. Setting execution %d status to "
                    + "error.", execution.getStagingExecutionsId()), e);
            statusValue = StatusValue.ERROR;
            // The message holds the exception message and the root cause message on two lines.
            message = String.format("Causes: %s%n%s", ExceptionUtils.getMessage(e), ExceptionUtils.getRootCauseMessage(e));


            // remove data associated with this extract that was already put on staging tables
            if (contentVersion != null) {
                // contentVersion is non-null only when the execution record was created, so the
                // partial staging rows of that version are removed.
                stagingDataService.deleteStagingData(extractId, contentVersion);
            }
        } finally {
            endTime = LocalDateTime.now();

            // Cancelled executions and completed ones that had nothing to process leave no record;
            // every other outcome keeps its record with end date, status and message.
            if (statusValue == StatusValue.CANCELLED) {
                LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Delete staging execution %s due to previous pending execution",
                        execution.getStagingExecutionsId()));
                stgExecutionDao.delete(execution);
            } else if (statusValue == StatusValue.COMPLETE && isEligible == EligibleValue.NOElIGIBLE) {
                LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Delete staging execution %s due to previous complete execution",
                        execution.getStagingExecutionsId()));
                stgExecutionDao.delete(execution);

            } else {
                updateExecutionRecord(execution, endTime, statusValue, message);
                // Called only on the path that keeps the record, after it is saved.
                StagingDataService.removeExtractFromMemory(extractId);
            }
        }

        // Company and extract names stay null in this line when the task was cancelled or failed
        // before the configuration was loaded.
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Completed processing for batch: %d, for company: %s, extract: %s at: %s.",
                batchId,
                companyName,
                extractName,
                endTime
        ));

        final Duration elapsedTime =  Duration.between(startTime, endTime);
        LOG.info(Logger.EVENT_UNSPECIFIED, String.format(
                "Total elapsed time for execution: %d was %s hours, %s minutes, %s seconds.",
                execution.getStagingExecutionsId(),
                elapsedTime.toHours(),
                (elapsedTime.toMinutes() - (elapsedTime.toHours() * 60L)),
                (elapsedTime.toMillis() / 1000L) - (elapsedTime.toMinutes() * 60L)
        ));
        // Runs only when execution reaches this point; MDC.clear is not inside the finally block.
        MDC.clear();
    }

    /**
     * Returns CANCEL when another pending execution exists for the extract, ELIGIBLE when the
     * batch is newer than the last successful one or the configuration changed after the last
     * successful run, and NOElIGIBLE otherwise.
     */
    private EligibleValue isExtractEligibleForProcessing(final Long givenExtractId,
                                                         final Long givenBatchId,
                                                         final Long stagingExecutionsId) {
        EligibleValue isEligible = EligibleValue.NOElIGIBLE;
        // The current execution's own id is passed so its own PENDING record does not count as a
        // previous one.
        final List<Long> previousStagingExecutionsIds = stgExecutionDao.findPendingExecutionForExtract(
                givenExtractId,
                stagingExecutionsId);
        if (previousStagingExecutionsIds != null && !previousStagingExecutionsIds.isEmpty()) {
            LOG.info(Logger.EVENT_UNSPECIFIED, String.format("Extract %s found previous pending executions %s, cancel "
                            + "this execution %s.", givenExtractId, previousStagingExecutionsIds,
                    stagingExecutionsId));
            return EligibleValue.CANCEL;
        }

        // With no successful run the id defaults to 0, so any positive batch id is eligible; for
        // example, batch 42 after a last success on 40 gives ELIGIBLE.
        final Long lastSuccessfulRunRecordBatchId = stgExecutionDao.findLastSuccessfulRunRecordBatchId(givenExtractId)
                .orElse(0L);
        if (givenBatchId > lastSuccessfulRunRecordBatchId) {
            isEligible = EligibleValue.ELIGIBLE;
        } else {
            // For the same batch, for example 42 after 42, eligibility rests on the dates; both
            // default to LocalDateTime.MIN, and MIN is not before MIN, so with neither date
            // present the result stays NOElIGIBLE.
            final LocalDateTime lastSuccessfulRunDate = stgExecutionDao.findLastSuccessfulRunRecordDate(
                    givenExtractId).orElse(LocalDateTime.MIN);
            final LocalDateTime latestLastUpdateDate = extractConfigService
                    .findLatestLastUpdateDate(givenExtractId).orElse(LocalDateTime.MIN);

            if (lastSuccessfulRunDate.isBefore(latestLastUpdateDate)) {
                isEligible = EligibleValue.ELIGIBLE;
            }
        }
        return isEligible;
    }

    /**
     * Turns a missing configuration into an ExtractProcessingException, which processExtracts and
     * execute both catch.
     */
    private ExtractConfiguration getExtractConfiguration(final Long givenExtractId,
                                                         final Long givenBatchKey) {
        // The cfg characteristic that can get removed while staging is running
        return extractConfigService.findExtractConfiguration(givenExtractId, givenBatchKey)
                .orElseThrow(() -> new ExtractProcessingException("An extract configuration was deleted while staging was processing it"));
    }

    /**
     * Saves the final status, end date and message on the record created by
     * populateExecutionRecord.
     */
    private void updateExecutionRecord(final STGExecution execution,
                                       final LocalDateTime endTime,
                                       final StatusValue status,
                                       final String message) {
        execution.setStatus(status);
        execution.setEndDate(endTime);
        execution.setMessage(message);
        stgExecutionDao.save(execution);
    }

    /**
     * Creates the PENDING record with the next content version, or 1 when the DAO finds none, and
     * returns that version so a failure can delete the staging data written under it.
     */
    private Long populateExecutionRecord(final Long extractId,
                                         final long batchId,
                                         final STGExecution execution) {
        final Long nextContentVersion = stgExecutionDao.findNextContentVersion(extractId).orElse(1L);
        execution.setBatchId(batchId);
        execution.setExtractId(extractId);
        execution.setStartDate(LocalDateTime.now());
        execution.setStatus(StatusValue.PENDING);
        execution.setContentVersion(nextContentVersion);
        execution.setProcessId(processId);
        stgExecutionDao.save(execution);
        return nextContentVersion;
    }

    /**
     * Writes a record that is already finished in ERROR, with equal start and end times, for an
     * extract whose task was never submitted.
     */
    private void populateErrorExecutionRecord(final Long extractId,
                                              final long batchId,
                                              final String errorMsg) {
        final Long nextContentVersion = stgExecutionDao.findNextContentVersion(extractId).orElse(1L);
        final STGExecution execution = new STGExecution();
        execution.setBatchId(batchId);
        execution.setExtractId(extractId);
        execution.setStartDate(LocalDateTime.now());
        execution.setEndDate(LocalDateTime.now());
        execution.setStatus(StatusValue.ERROR);
        execution.setMessage(errorMsg);
        execution.setContentVersion(nextContentVersion);
        execution.setProcessId(processId);
        stgExecutionDao.save(execution);
    }


    /**
     * Deletes the execution records and the staging data of the given extract.
     */
    private void deleteAllStagingData(final Long extractId) {
        // Execution records are removed before the staging data of the extract.
        stgExecutionDao.deleteAllByExtractId(extractId);
        stagingDataService.deleteAllStagingData(extractId);
    }

    /**
     * When server is shutting down, set the pending executions of this process to error, if enabled.
     */
    @PreDestroy
    void serverIsShuttingDown() {

        LOG.info(Logger.EVENT_UNSPECIFIED, "serverIsShuttingDown");
        // A null flag counts as false.
        if (Boolean.TRUE.equals(switchChangePendingFlag)) {
            // Marks as ERROR only the pending executions that carry this process id, using the
            // current time.
            stgExecutionDao.setPendingStatusToError(processId, LocalDateTime.now());
        }
        // The pool threads are not daemons: without this the JVM outlives the context.
        smallExtractExecutor.shutdown();
        // shutdown lets running and queued tasks go on but accepts no new ones; it does not wait
        // for them.
        largeExtractExecutor.shutdown();
    }

    /**
     * Registers a JVM shutdown hook that performs the serverIsShuttingDown method, then waits for the main thread
     * to finish, for at most MAIN_THREAD_WAIT_MILLIS.
     */
    private void registerShutdownHook() {
        // Captured here, this is the thread that constructed the bean, not the thread that runs
        // the hook.
        final Thread mainThread = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    // The hook runs the same shutdown steps as the @PreDestroy callback, so both
                    // can run during one shutdown.
                    serverIsShuttingDown();
                    // Shutdown waits here until the captured thread has ended, or for at most
                    // MAIN_THREAD_WAIT_MILLIS: when that thread itself called exit, it waits for
                    // this hook and never ends.
                    mainThread.join(MAIN_THREAD_WAIT_MILLIS);
                } catch (final InterruptedException ex) {
                    LOG.info(Logger.EVENT_UNSPECIFIED, ex.toString());
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }
}

/*
 * Runs the staging jobs end to end, starting runs over the actuator endpoints or through
 * IStagingService and reading the results straight from the tables with JdbcTemplate. The test
 * executor makes staging synchronous, so a direct service call returns after its run; runs started
 * over HTTP are awaited by polling stg_execution. The SQL script loads the configuration and
 * source rows before each test, and every table is truncated after it, so each test sees only the
 * script plus its own edits. The cases cover content versions, skipped reruns, errors, cleanup of
 * orphaned data and older batches, pending runs, the health check and shutdown.
 */
package com.dortevan.contentextract.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevan.contentextract.staging.services.stagingprocessservice.StagingProcessService;
import com.dortevan.contentextract.staging.services.stagingservice.IStagingService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.jdbc.SqlScriptsTestExecutionListener;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;

/**
 * The jobs of the service on H2, with the CFG and SRC rows of staging-data.sql: extract 1 groups by
 * AUTHORITY, extract 2 by AUTHORITY_TYPE, both of company C1 (parent P1), source batch 1.
 */
@RunWith(SpringRunner.class)
// The database and its tables outlive the context, for the shutdown job's test to read after the close.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "spring.datasource.url=jdbc:h2:mem:staging;DB_CLOSE_DELAY=-1", "spring.jpa.hibernate.ddl-auto=create"})
@ActiveProfiles("test")
@Sql("/staging-data.sql")
// Boot's other listeners read the context after each test, which the shutdown test has closed.
@TestExecutionListeners({DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class,
    SqlScriptsTestExecutionListener.class})
// CachingSetup creates its caches in the JVM-wide JCache manager, so only one context may be open at a time.
@DirtiesContext
public class StagingJobsTest {

    static {
        // Set in a static block so the property exists before Spring builds this class's context.
        System.setProperty("aws.region", "us-east-1");
    }

    /** Runs @Async staging on the calling thread, so a service call returns when the run is over. */
    @TestConfiguration
    static class SynchronousStaging {
        @Bean
        TaskExecutor taskExecutor() {
            return new SyncTaskExecutor();
        }
    }

    // Tables that a run of extract 1, grouped by AUTHORITY, must fill.
    private static final String[] AUTHORITY_TABLES = {"stg_product", "stg_store_location", "stg_location",
        "stg_jurisdiction", "stg_authority", "stg_jurisdiction_authority", "stg_jurisdiction_admin_authority",
        "stg_treatment", "stg_auth_prod_treatment"};

    // Tables checked for extract 2, grouped by AUTHORITY_TYPE; that extract writes no
    // stg_auth_prod_treatment rows.
    private static final String[] AUTHORITY_TYPE_TABLES = {"stg_treatment_group", "stg_treatment_group_treatment",
        "stg_jur_prod_treatment"};

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private IStagingService stagingService;

    @Autowired
    private ConfigurableApplicationContext context;

    @After
    public void emptyTables() {
        // Truncating tables in loop order would trip foreign keys, so H2's referential checks are
        // off during the loop and back on before the next test.
        jdbc.execute("SET REFERENTIAL_INTEGRITY FALSE");
        // Every table of the PUBLIC schema is emptied, CFG, SRC and stg_execution included.
        for (String table : jdbc.queryForList("select table_name from information_schema.tables"
                + " where table_schema = 'PUBLIC'", String.class)) {
            jdbc.execute("TRUNCATE TABLE " + table);
        }
        jdbc.execute("SET REFERENTIAL_INTEGRITY TRUE");
    }

    private int count(String table, long extractId, long contentVersion) {
        return jdbc.queryForObject("select count(*) from " + table + " where extract_id = ? and content_version = ?",
                Integer.class, extractId, contentVersion);
    }

    private List<Map<String, Object>> executions() {
        // Ascending by id, so get(0) is the oldest remaining execution.
        return jdbc.queryForList("select * from stg_execution order by staging_executions_id");
    }

    // Polls every 100 ms, at most 600 times or about 60 seconds, until at least finished
    // executions have left PENDING; on timeout it returns quietly and the next status assertion
    // fails.
    private void waitForExecutions(int finished) throws InterruptedException {
        for (int i = 0; i < 600 && jdbc.queryForObject("select count(*) from stg_execution where status <> 'PENDING'",
                Integer.class) < finished; i++) {
            Thread.sleep(100);
        }
    }

    private void moveSourceRowsToBatch(long batchId) {
        // Every SRC table with a BATCH_ID column, src_batch included, has all rows moved to
        // batchId, so the source looks like one new batch.
        for (String table : jdbc.queryForList("select table_name from information_schema.columns"
                + " where column_name = 'BATCH_ID' and table_name like 'SRC%'", String.class)) {
            jdbc.update("update " + table + " set batch_id = ?", batchId);
        }
    }

    private void assertStaged(String[] tables, long extractId, long contentVersion) {
        for (String table : tables) {
            // The table name is the assertion message, so a failure names the empty table.
            assertTrue(table, count(table, extractId, contentVersion) > 0);
        }
    }

    @Test
    public void runStagingStagesTheExtractAndRerunsOnlyAfterAChange() throws Exception {
        TestRestTemplate admin = rest.withBasicAuth("admin", "changeme123");
        // An unknown extract id is answered with a message instead of a run.
        assertEquals("Can't find extractId 77",
                admin.postForObject("/actuators/runstaging?extractId=77", null, Map.class).get("message"));

        admin.postForObject("/actuators/runstaging?extractId=1", null, Map.class);
        waitForExecutions(1);
        assertEquals("COMPLETE", executions().get(0).get("STATUS"));
        assertStaged(AUTHORITY_TABLES, 1, 1);
        // Tiers are counted over the whole table rather than per extract and version.
        assertTrue(jdbc.queryForObject("select count(*) from stg_treatment_tier", Integer.class) > 0);

        // No newer batch and no configuration change: skipped, and no execution is left.
        stagingService.executeStagingProcess(1L);
        assertEquals(1, executions().size());

        // Touching a region state counts as a configuration change, so the next call stages again.
        jdbc.update("update cfg_region_state set last_update_date = current_timestamp");
        stagingService.executeStagingProcess(1L);
        assertEquals(1, executions().size());
        // One execution remains and it carries content version 2, and version 1's stg_product rows
        // are gone.
        assertEquals(2L, ((Number) executions().get(0).get("CONTENT_VERSION")).longValue());
        assertStaged(AUTHORITY_TABLES, 1, 2);
        assertEquals(0, count("stg_product", 1, 1));
    }

    @Test
    public void runStagingWithoutIdStagesEveryExtractAsTheScheduleDoes() throws Exception {
        // Without extractId both configured extracts run, so two finished executions are awaited.
        rest.withBasicAuth("admin", "changeme123").postForObject("/actuators/runstaging", null, Map.class);
        waitForExecutions(2);
        assertEquals("COMPLETE", executions().get(0).get("STATUS"));
        assertEquals("COMPLETE", executions().get(1).get("STATUS"));
        assertStaged(AUTHORITY_TABLES, 1, 1);
        assertStaged(AUTHORITY_TYPE_TABLES, 2, 1);
        assertEquals(0, count("stg_auth_prod_treatment", 2, 1));
    }

    @Test
    public void rateEndingBeforeItsRuleGivesWayToTheZeroRate() {
        // The rule now runs well past the rate's new end, leaving a stretch where the rule holds
        // and the rate does not.
        jdbc.update("update src_rule set end_date = timestamp '2030-12-31 00:00:00' where rule_key = 'SDP:R:CA:1'");
        jdbc.update("update src_rate set end_date = timestamp '2025-12-31 00:00:00' where rate_key = 'SDP:RT:CA:STATE'");
        // A batch no other test reads, so no source rows are cached for it.
        moveSourceRowsToBatch(4);
        stagingService.executeStagingProcess(1L);
        // Distinct end dates and rates of this authority's product treatments, by end date: the
        // stated rate up to the rate's own end, then the zero rate.
        List<Map<String, Object>> rates = jdbc.queryForList("select distinct a.end_date, t.rate from stg_auth_prod_treatment a"
                + " join stg_treatment t on t.treatment_key = a.treatment_key where a.authority_key = 'SDP:A:CA' order by a.end_date");
        assertEquals(2, rates.size());
        assertEquals(Timestamp.valueOf("2025-12-31 00:00:00"), rates.get(0).get("END_DATE"));
        assertEquals(0, new BigDecimal("0.0625").compareTo((BigDecimal) rates.get(0).get("RATE")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) rates.get(1).get("RATE")));
    }

    @Test
    public void plus4RangeWithoutItsFiveDigitCodeIsLeftOutOfARangesExtract() {
        // Turns on ranges and plus-4 locations for extract 2 and adds one plus-4 source row
        // covering 100..199; the run must still complete and stage no location with a postal
        // range.
        jdbc.update("update cfg_extract set include_ranges = true, include_postal4 = true where extract_id = 2");
        jdbc.update("insert into src_jurisdiction_location (batch_id, jurisdiction_location_key, company_key, jurisdictionnkey,"
                + " country_name, state_name, state2char, city_name, postal_name, postal4name, postal4range_min, postal4range_max,"
                + " default_flag, creation_date) values (1, 'SDP:US:CA:LOS ANGELES:90001:0100', 'SDP', -3224655332636483477,"
                + " 'UNITED STATES', 'CALIFORNIA', 'CA', 'LOS ANGELES', '90001', '0100', 100, 199, TRUE, current_timestamp)");
        moveSourceRowsToBatch(5);
        stagingService.executeStagingProcess(2L);
        assertEquals("COMPLETE", executions().get(0).get("STATUS"));
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from stg_location where postal_range_min is not null",
                Integer.class));
    }

    @Test
    public void newerBatchWritesTheNextContentVersion() {
        // This run writes version 1 from batch 1; moving the source rows to batch 2 makes a newer
        // batch, so the next run writes version 2, records batch 2 and removes the version 1
        // treatments.
        stagingService.executeStagingProcess(1L);
        moveSourceRowsToBatch(2);
        stagingService.executeStagingProcess(1L);
        assertEquals(2L, ((Number) executions().get(0).get("BATCH_ID")).longValue());
        assertStaged(AUTHORITY_TABLES, 1, 2);
        assertEquals(0, count("stg_treatment", 1, 1));
    }

    @Test
    public void healthCheckListsExecutionsNewestFirstWithTheirNames() {
        stagingService.executeStagingProcess(1L);
        stagingService.executeStagingProcess(2L);
        // An ERROR row of extract 1 with no batch or content version; the health check still
        // returns two entries, newest first, and the newest is extract 2's run with its extract,
        // company and parent company names.
        jdbc.update("insert into stg_execution (extract_id, start_date, status) values (1, current_timestamp, 'ERROR')");

        List<?> all = rest.getForObject("/actuators/staginghealthcheck?page=0&pagesize=20", List.class);
        assertEquals(2, all.size());
        Map<?, ?> newest = (Map<?, ?>) all.get(0);
        assertEquals("Acme US by authority type", newest.get("extractName"));
        assertEquals("Acme Retail", newest.get("extractCompanyName"));
        assertEquals("Acme Holdings", newest.get("extractParentCompanyName"));
        assertEquals(0, rest.getForObject("/actuators/staginghealthcheck?page=0&pagesize=1", List.class).size());
        assertEquals(1, rest.getForObject("/actuators/staginghealthcheck?page=1&pagesize=1", List.class).size());
    }

    @Test
    public void missingCompanyEndsInErrorWithoutStagingRows() {
        // Extract 3 belongs to company C9, so the run must end in ERROR with a message naming C9
        // and write no authority rows.
        jdbc.update("insert into cfg_extract (extract_id, name, company_key, last_update_date, content_begin_date,"
                + " grouping_rule) values (3, 'Unknown company', 'C9', current_timestamp, current_timestamp, 'AUTHORITY')");
        jdbc.update("insert into cfg_region (extract_region_id, extract_id, country) values (31, 3, 'UNITED STATES')");
        stagingService.executeStagingProcess(3L);

        Map<String, Object> execution = executions().get(0);
        assertEquals("ERROR", execution.get("STATUS"));
        assertTrue(execution.get("MESSAGE").toString().contains("C9"));
        for (String table : AUTHORITY_TABLES) {
            assertEquals(table, 0, count(table, 3, 1));
        }
    }

    @Test
    public void runRemovesOrphanedDataAndOlderBatchesExceptThoseOfPendingRuns() {
        // src_batch has a BATCH_ID column too, so its row becomes batch 3, the current one;
        // batches 1 and 2 are added beside it, each with an OLD company row.
        moveSourceRowsToBatch(3);
        jdbc.update("insert into src_batch (batch_id, status) values (1, 'COMPLETE'), (2, 'COMPLETE')");
        jdbc.update("insert into src_company (batch_id, company_key) values (1, 'OLD'), (2, 'OLD')");
        // A PENDING run of extract 2 still uses batch 1, while extract 99 has a COMPLETE execution
        // and a staged product with nothing else behind them.
        jdbc.update("insert into stg_execution (extract_id, batch_id, content_version, start_date, status)"
                + " values (2, 1, 1, current_timestamp, 'PENDING'), (99, 3, 1, current_timestamp, 'COMPLETE')");
        jdbc.update("insert into stg_product (extract_id, content_version) values (99, 1)");

        stagingService.executeStagingProcess(1L);

        assertEquals(0, count("stg_product", 99, 1));
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from stg_execution where extract_id = 99", Integer.class));
        // Batch 2 and its company row are deleted; batch 1 stays for the pending run and batch 3
        // as the current one.
        assertEquals(Arrays.asList(1L, 3L),
                jdbc.queryForList("select batch_id from src_batch order by batch_id", Long.class));
        assertEquals(Collections.singletonList(1L),
                jdbc.queryForList("select batch_id from src_company where company_key = 'OLD'", Long.class));
    }

    @Test
    public void pendingRunOfTheSameExtractCancelsTheNewOne() {
        // Extract 1 already has a PENDING run, so the new call must leave no second execution and
        // no version 2 rows.
        jdbc.update("insert into stg_execution (extract_id, batch_id, content_version, start_date, status)"
                + " values (1, 1, 1, current_timestamp, 'PENDING')");
        stagingService.executeStagingProcess(1L);
        assertEquals(1, executions().size());
        assertEquals(0, count("stg_product", 1, 2));
    }

    /** Builds the service on its main thread, then calls exit from that same thread. */
    public static class ExitFromTheThreadThatBuiltTheService {
        public static void main(String[] args) {
            new StagingProcessService(null, null, null, null, null, null, null, 1, 1, false);
            System.exit(0);
        }
    }

    @Test
    public void exitFromTheThreadThatBuiltTheServiceEnds() throws Exception {
        // The class runs in a fresh JVM with this one's java and class path, and its output goes
        // to target/exit-test.log. waitFor returns false if the child still runs after 30 seconds,
        // so a hang fails here, and destroyForcibly in finally ends the child either way.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ExitFromTheThreadThatBuiltTheService.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target", "exit-test.log")).start();
        try {
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
    }

    // Spring discards the context this test closes instead of handing it to a later test.
    @Test
    @DirtiesContext
    public void shutdownSetsThisProcessPendingExecutionsToError() {
        // One PENDING row carries this JVM's runtime name as process_id and the other a foreign
        // one; closing the context must set only this process's row to ERROR.
        jdbc.update("insert into stg_execution (extract_id, batch_id, start_date, status, process_id) values"
                + " (1, 1, current_timestamp, 'PENDING', ?), (2, 1, current_timestamp, 'PENDING', 'other')",
                ManagementFactory.getRuntimeMXBean().getName());
        // As POST /actuators/shutdown does.
        context.close();
        assertEquals("ERROR", executions().get(0).get("STATUS"));
        assertEquals("PENDING", executions().get(1).get("STATUS"));
    }
}

/*
 * Serves a paged health view of staging executions, newest start date first. For each execution
 * that has both an extract id and a batch id, it looks up the extract, then the extract's company
 * and that company's parent for the execution's batch, and builds one DTO from them. Executions
 * whose extract is not found are dropped, and an exception for one execution is logged and that
 * execution skipped. The list can therefore hold fewer than pagesize items.
 */
package com.dortevan.contentextract.staging;

import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISTGExecutionDao;
import com.dortevan.persistencelayer.daos.uiextract.ICFGExtractDao;
import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.STGExecution;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EndpointStagingHealthCheck {

    private static final Logger LOG = ESAPI.getLogger(EndpointStagingHealthCheck.class);

    public static final String MAPPING = "/actuators/staginghealthcheck";

    private final ISTGExecutionDao executionDao;
    private final ICFGExtractDao extractDao;
    private final ISRCCompanyDao companyDao;

    @Autowired
    EndpointStagingHealthCheck(ISTGExecutionDao executionDao, ICFGExtractDao extractDao, ISRCCompanyDao companyDao) {
        this.executionDao = executionDao;
        this.extractDao = extractDao;
        this.companyDao = companyDao;
    }

    @GetMapping(MAPPING)
    public List<StagingExecutionHealthDto> stagingHealthCheckWithPagination(
            @RequestParam(name = "page", required = false, defaultValue = "0") int page,
            @RequestParam(name = "pagesize", required = false, defaultValue = "20") int pageSize) {

        List<StagingExecutionHealthDto> result = new LinkedList<>();

        List<STGExecution> stgExecutionList = executionDao.findAllOrderedByStartDateDescending(new PageRequest(page, pageSize ));

        for (STGExecution execution : stgExecutionList) {
            // Both ids are needed for the lookups below, so an execution missing either one is
            // never returned.
            if (execution.getExtractId() == null || execution.getBatchId() == null) {
                continue;
            }
            try {

                CFGExtract extract = extractDao.findByExtractId(execution.getExtractId());

                if (extract != null) {

                    // An absent company leaves both the company and parent names null, but the
                    // entry is still added.
                    Optional<SRCCompany> company = companyDao.getCurrentCompany(execution.getBatchId(), extract.getCompanyKey());
                    String companyName = company.isPresent() ? company.get().getName() : null;
                    String parentKey = company.isPresent() ? company.get().getParentCompanyKey() : null;
                    // The parent is looked up only when the company exists and has a parent key;
                    // otherwise parentName stays null.
                    String parentName = (parentKey != null && companyDao.getCurrentCompany(execution.getBatchId(), parentKey).isPresent()) ?
                            companyDao.getCurrentCompany(execution.getBatchId(), parentKey).get().getName() :
                            null;
                    result.add(new StagingExecutionHealthDto(extractDao.findByExtractId(execution.getExtractId()), execution, companyName, parentName));
                }
            } catch (Exception e) {
                // Catching per execution keeps one failing lookup from failing the whole request;
                // only that execution is left out.
                LOG.error(Logger.EVENT_UNSPECIFIED, "exception in staging health check: " + e);
            }
        }

        return result;
    }
}

/*
 * Purges staged source data batch by batch. It asks the batch DAO for the ids up to and including
 * a given batch id and drops the ids the caller excludes. For each remaining id it calls
 * deleteBatch on nineteen per-table DAOs in a fixed order, then deletes the batch record itself.
 * The service keeps only the injected DAOs as final fields, so nothing carries over between calls
 * apart from what those DAOs hold.
 */
package com.dortevan.contentextract.staging.domain.domainservices.sourcebatchdataservice;

import com.dortevan.persistencelayer.daos.contentextract.ISRCAuthOptionDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCAuthorityDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCBatchDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCEstablishmentDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionAdminAuthDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionAuthDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCJurisdictionLocDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProdMapGroupDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProductCategoryDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProductDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProductExemptDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCRateDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCRateTierDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCReferenceListDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCReferenceListValueDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCRuleDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCRuleQualifierDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCStoreDao;

import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

@Service
public class SourceBatchDataService implements ISourceBatchDataService
{
    /**
     * The Constant LOG.
     */
    private static final Logger LOG = ESAPI.getLogger(SourceBatchDataService.class);
    
    /**
     * Deletes the batch record through delete after the per-table deleteBatch calls of the other
     * DAOs have run; it also supplies the candidate id list.
     */
    private final ISRCBatchDao srcBatchDao; 
    private final ISRCAuthOptionDao srcAuthOptionDao; 
    private final ISRCAuthorityDao srcAuthorityDao; 
    private final ISRCCompanyDao srcCompanyDao; 
    private final ISRCEstablishmentDao srcEstablishmentDao; 
    private final ISRCJurisdictionAuthDao srcJurisdictionAuthDao; 
    private final ISRCJurisdictionAdminAuthDao srcJurisdictionAdminAuthDao; 
    private final ISRCJurisdictionLocDao srcJurisdictionLocDao; 
    private final ISRCJurisdictionDao srcJurisdictionDao; 
    private final ISRCProdMapGroupDao srcProdMapGroupDao; 
    private final ISRCProductCategoryDao srcProductCategoryDao; 
    private final ISRCProductExemptDao srcProductExemptDao; 
    private final ISRCProductDao srcProductDao; 
    private final ISRCRateTierDao srcRateTierDao; 
    private final ISRCRateDao srcRateDao; 
    private final ISRCReferenceListValueDao srcReferenceListValueDao; 
    private final ISRCReferenceListDao srcReferenceListDao; 
    private final ISRCRuleQualifierDao srcRuleQualifierDao; 
    private final ISRCRuleDao srcRuleDao; 
    private final ISRCStoreDao srcStoreDao;

    /**
     * Constructor injection fills every final field. The parameter order does not follow the field
     * order, since srcJurisdictionAdminAuthDao comes last, so match arguments by type and name
     * when calling it directly.
     */
    @Autowired
    public SourceBatchDataService(ISRCBatchDao srcBatchDao, ISRCAuthOptionDao srcAuthOptionDao,
            ISRCAuthorityDao srcAuthorityDao, ISRCCompanyDao srcCompanyDao,
            ISRCEstablishmentDao srcEstablishmentDao, ISRCJurisdictionAuthDao srcJurisdictionAuthDao,
            ISRCJurisdictionLocDao srcJurisdictionLocDao, ISRCJurisdictionDao srcJurisdictionDao,
            ISRCProdMapGroupDao srcProdMapGroupDao, ISRCProductCategoryDao srcProductCategoryDao,
            ISRCProductExemptDao srcProductExemptDao, ISRCProductDao srcProductDao,
            ISRCRateTierDao srcRateTierDao, ISRCRateDao srcRateDao,
            ISRCReferenceListValueDao srcReferenceListValueDao,
            ISRCReferenceListDao srcReferenceListDao, ISRCRuleQualifierDao srcRuleQualifierDao,
            ISRCRuleDao srcRuleDao, ISRCStoreDao srcStoreDao,
            ISRCJurisdictionAdminAuthDao srcJurisdictionAdminAuthDao)
    {
        this.srcBatchDao = srcBatchDao;
        this.srcAuthOptionDao = srcAuthOptionDao;
        this.srcAuthorityDao = srcAuthorityDao;
        this.srcCompanyDao = srcCompanyDao;
        this.srcEstablishmentDao = srcEstablishmentDao;
        this.srcJurisdictionAuthDao = srcJurisdictionAuthDao;
        this.srcJurisdictionLocDao = srcJurisdictionLocDao;
        this.srcJurisdictionDao = srcJurisdictionDao;
        this.srcProdMapGroupDao = srcProdMapGroupDao;
        this.srcProductCategoryDao = srcProductCategoryDao;
        this.srcProductExemptDao = srcProductExemptDao;
        this.srcProductDao = srcProductDao;
        this.srcRateTierDao = srcRateTierDao;
        this.srcRateDao = srcRateDao;
        this.srcReferenceListValueDao = srcReferenceListValueDao;
        this.srcReferenceListDao = srcReferenceListDao;
        this.srcRuleQualifierDao = srcRuleQualifierDao;
        this.srcRuleDao = srcRuleDao;
        this.srcStoreDao = srcStoreDao;
        this.srcJurisdictionAdminAuthDao = srcJurisdictionAdminAuthDao;
    }



    /**
     * Deletes every batch the DAO returns for batchId, except those listed in doNotDeleteFromLog.
     * Each batch is deleted on its own, so one batch that hits an empty-result error does not stop
     * the rest.
     */
    @Override
    public void deleteBatchesUpToInclusive(final Long batchId, List<Long> doNotDeleteFromLog)
    {
        // The list is changed in place by removeAll below, so the DAO must hand back a modifiable
        // list, or removeAll throws UnsupportedOperationException.
        final List<Long> idsToDelete = srcBatchDao.findBatchIdsUpToInclusive(batchId);
        LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Skiping batches: %s",doNotDeleteFromLog));
        // Only ids found by the DAO can be excluded, and exclusion ids not in the list are
        // ignored. For example, found [3, 5, 7, 9] and excluded [5, 11] leaves [3, 7, 9]. A null
        // exclusion list makes removeAll throw a NullPointerException before anything is deleted.
        idsToDelete.removeAll(doNotDeleteFromLog);
        LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Deleting batches: %s",idsToDelete));
        // Batches are deleted in the order the DAO returned their ids, one complete deleteBatch
        // call per id.
        idsToDelete.forEach(batchIdToDelete -> {
            LOG.debug(Logger.EVENT_UNSPECIFIED, String.format("Deleting batch: %d", batchIdToDelete));
            try 
            {
                // Runs up to twenty DAO calls for this id. If one throws part way, the calls
                // already made for this id are not rolled back by this method.
                deleteBatch(batchIdToDelete);    
            }
            catch(EmptyResultDataAccessException emptyDataAccessException)
            {
                LOG.info(Logger.EVENT_UNSPECIFIED, "No rows deleted: ",emptyDataAccessException);
            }
        });
    }

    /**
     * Removes one batch's rows table by table, starting with store, rule and rate data and ending
     * with authority options. The batch record itself is deleted last. The trace line before each
     * call names the table step about to run, which shows where a failure happened.
     */
    private void deleteBatch(Long batchId) {
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcStore.deleteBatch");
        srcStoreDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcRuleQualifier.deleteBatch");
        srcRuleQualifierDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcRule.deleteBatch");
        srcRuleDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcReferenceListValue.deleteBatch");
        srcReferenceListValueDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcReferenceList.deleteBatch");
        srcReferenceListDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcRateTier.deleteBatch");
        srcRateTierDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcRate.deleteBatch");
        srcRateDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcProduct.deleteBatch");
        srcProductDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcProductExempt.deleteBatch");
        srcProductExemptDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcProductCategory.deleteBatch");
        srcProductCategoryDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcProdMapGroup.deleteBatch");
        srcProdMapGroupDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcJurisdiction.deleteBatch");
        // Jurisdiction rows are removed before their location, authority and admin authority rows.
        srcJurisdictionDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcJurisdictionLoc.deleteBatch");
        srcJurisdictionLocDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcJurisdictionAuth.deleteBatch");
        srcJurisdictionAuthDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcJurisdictionAdminAuth.deleteBatch");
        srcJurisdictionAdminAuthDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcEstablishment.deleteBatch");
        srcEstablishmentDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcCompany.deleteBatch");
        srcCompanyDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcAuthority.deleteBatch");
        srcAuthorityDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcAuthOption.deleteBatch");
        srcAuthOptionDao.deleteBatch(batchId);
        LOG.trace(Logger.EVENT_UNSPECIFIED, "srcBatchDao.delete");
        // The batch record is removed only after all nineteen deleteBatch calls for this id have
        // returned without error.
        srcBatchDao.delete(batchId);
    }
}

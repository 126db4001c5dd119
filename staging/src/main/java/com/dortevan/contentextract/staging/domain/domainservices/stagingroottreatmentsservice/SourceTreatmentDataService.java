/*
 * Thin read layer that hands each lookup used in treatment creation straight to one source DAO,
 * with no caching or filtering of its own. The rate and rate tier queries also pass
 * ActivityCode.DELETE to the DAO. The rule and product exemption queries pass their arguments
 * unchanged. The company lookup turns an empty result into an ExtractProcessingException.
 */
package com.dortevan.contentextract.staging.domain.domainservices.stagingroottreatmentsservice;

import com.dortevan.contentextract.staging.domain.domainservices.ExtractProcessingException;
import com.dortevan.persistencelayer.daos.contentextract.ISRCCompanyDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCProductExemptDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCRateDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCRateTierDao;
import com.dortevan.persistencelayer.daos.contentextract.ISRCRuleDao;
import com.dortevan.persistencelayer.entities.SRCCompany;
import com.dortevan.persistencelayer.entities.SRCProductExempt;
import com.dortevan.persistencelayer.entities.SRCRate;
import com.dortevan.persistencelayer.entities.SRCRateTier;
import com.dortevan.persistencelayer.entities.SRCRule;
import com.dortevan.persistencelayer.entities.util.ActivityCode;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the source data (rate tiers, rates, rules, product exempt ranges and companies) used when
 * creating the treatments.
 */

@Service
public final class SourceTreatmentDataService implements ISourceTreatmentDataService{

    private final ISRCProductExemptDao srcProductExemptDao;
    private final ISRCRuleDao srcRuleDao;
    private final ISRCRateDao srcRateDao;
    private final ISRCRateTierDao srcRateTierDao;
    private final ISRCCompanyDao srcCompanyDao;

    @Autowired
    public SourceTreatmentDataService(ISRCProductExemptDao srcProductExemptDao,
                                      ISRCRuleDao srcRuleDao,
                                      ISRCRateDao srcRateDao,
                                      ISRCRateTierDao srcRateTierDao, ISRCCompanyDao srcCompanyDao) {
        this.srcProductExemptDao = srcProductExemptDao;
        this.srcRuleDao = srcRuleDao;
        this.srcRateDao = srcRateDao;
        this.srcRateTierDao = srcRateTierDao;
        this.srcCompanyDao = srcCompanyDao;
    }

    @Override
    public List<SRCRateTier> getRateTiers(Long batchId, String rateKey) {
        // ActivityCode.DELETE is fixed here, so callers cannot choose the activity code the tier
        // query uses.
        return srcRateTierDao.getRateTiers(batchId, rateKey, ActivityCode.DELETE);
    }

    @Override
    public  List<SRCRate> getRates(Long batchId, Long companyNKey, Long authorityNKey,
                                   String rateCode, Boolean isLocal, LocalDateTime startDate, LocalDateTime endDate) {
        // As with rate tiers, the activity code passed after the date range is always DELETE.
        return srcRateDao.getRates(batchId, companyNKey, authorityNKey, rateCode, isLocal, startDate, endDate, ActivityCode.DELETE);
    }

    @Override
    public List<SRCRule> getRules(Long batchId, Long companyNKey, Long authorityNKey, LocalDateTime contentBeginDate, List productCategoryKeyInHrchy, Boolean isLocal, String taxType) {
        // The raw List of category keys is forwarded unchanged to getRulesByList, so its element
        // type is not checked here.
        return srcRuleDao.getRulesByList(batchId, companyNKey, authorityNKey, contentBeginDate, productCategoryKeyInHrchy, isLocal, taxType);
    }

    @Override
    public List<SRCProductExempt> getProdExemptRanges(Long batchId, String productCategoryKey, String taxParentJurLocKey, String authorityType, String authorityKey, LocalDateTime contentBeginDate) {
        // Arguments are passed in the same order as declared; the result is whatever the DAO
        // returns, empty included.
        return srcProductExemptDao.getSrcProdExemptRanges(batchId, productCategoryKey, taxParentJurLocKey, authorityType, authorityKey, contentBeginDate);
    }

    @Override
    public SRCCompany getCompany(Long batchId, String companyKey){
        // Unlike the list lookups, a missing company is an error rather than an empty result, and
        // the message carries both batch and company key.
        return srcCompanyDao.getCurrentCompany(batchId, companyKey).orElseThrow(()->new ExtractProcessingException("Unable to find a company for batch: " +batchId + ", companyKey: "+companyKey));
    }
}

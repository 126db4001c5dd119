/*
 * Fetches the rules current at a batch for one company, authority, locality and tax type, caching
 * the results, and drops a batch's rows.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCRule;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

/**
 * getRulesByList also returns rules that have no category, whatever keys are passed. It drops
 * rules that ended before contentBeginDate and keeps open-ended ones. Each ruleKey gives its
 * newest version at or below batchId, unless that version is marked DELETE. Sorting is by
 * ruleOrder, then start date, so rules sharing an order appear oldest first. The cache key
 * includes the key list, so the same keys in a different order make a separate entry.
 */
public interface ISRCRuleDao extends JpaRepository<SRCRule, Long> {

    /** Current rules of the given categories (at most 1000 keys) and rules without a category. */
    @Cacheable("rules")
    @Query("select r from SRCRule r where r.companyNKey = :companyNKey and r.authorityNKey = :authorityNKey"
            + " and r.isLocal = :isLocal and r.taxType = :taxType"
            + " and (r.productCategoryKey in (:productCategoryKeys) or r.productCategoryKey is null)"
            + " and (r.endDate is null or r.endDate >= :contentBeginDate)"
            + " and r.batchId = (select max(x.batchId) from SRCRule x where x.ruleKey = r.ruleKey and x.batchId <= :batchId)"
            + " and (r.activityCode is null or r.activityCode <> 'DELETE')"
            + " order by r.ruleOrder, r.startDate")
    List<SRCRule> getRulesByList(@Param("batchId") Long batchId,
                                 @Param("companyNKey") Long companyNKey,
                                 @Param("authorityNKey") Long authorityNKey,
                                 @Param("contentBeginDate") LocalDateTime contentBeginDate,
                                 @Param("productCategoryKeys") List<String> productCategoryKeys,
                                 @Param("isLocal") Boolean isLocal,
                                 @Param("taxType") String taxType);

    /**
     * A bulk delete of one batch; cached rule lists are left as they are.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCRule e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}

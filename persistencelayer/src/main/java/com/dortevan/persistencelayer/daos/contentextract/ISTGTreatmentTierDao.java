/*
 * Spring Data repository for STGTreatmentTier rows with one bulk delete that finds an extract's
 * tiers through the STGTreatment rows of that extract. It must run before those STGTreatment rows
 * are deleted, since afterwards the subquery matches nothing and the tiers remain.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.STGTreatmentTier;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ISTGTreatmentTierDao extends JpaRepository<STGTreatmentTier, Long> {

    /** Tiers carry no extract id: they are found through their treatment. */
    @Modifying
    @Transactional
    @Query("delete from STGTreatmentTier t where t.treatmentId in"
            + " (select e.treatmentId from STGTreatment e where e.extractId = :extractId)")
    void deleteAllByExtractId(@Param("extractId") Long extractId);
}

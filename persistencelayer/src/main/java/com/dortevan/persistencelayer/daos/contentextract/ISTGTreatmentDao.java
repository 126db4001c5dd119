/*
 * Clears an extract's staged treatments together with their tiers, finding the tiers through the
 * treatments' ids. Each default method runs a tier delete, then the matching treatment delete.
 * Each bulk query picks rows by extractId and by a content version either below the given one or
 * equal to it.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.STGTreatment;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * deleteOldContent and deleteStagingData also delete the tiers of the treatments they delete
 * (tiers first); deleteAllByExtractId relies on ISTGTreatmentTierDao.deleteAllByExtractId running before.
 */
public interface ISTGTreatmentDao extends JpaRepository<STGTreatment, Long> {

    /**
     * Matches on extractId alone, so treatments of every content version go, including the one
     * deleteStagingData would target.
     */
    @Modifying
    @Transactional
    @Query("delete from STGTreatment e where e.extractId = :extractId")
    void deleteAllByExtractId(@Param("extractId") Long extractId);

    /** Deletes the extract's treatments of older content versions with their tiers; contentVersion is kept. */
    @Transactional
    default void deleteOldContent(final Long contentVersion, final Long extractId) {
        // Must run first: the tier delete finds its rows through STGTreatment. Once the treatments
        // are gone, its subquery matches nothing and the tiers would be left behind.
        deleteOldContentTiers(contentVersion, extractId);
        deleteOldContentTreatments(contentVersion, extractId);
    }

    /**
     * Takes extractId before contentVersion, the reverse of deleteOldContent. Both are Long, so
     * swapped arguments compile.
     */
    @Transactional
    default void deleteStagingData(final Long extractId, final Long contentVersion) {
        // Same order as in deleteOldContent: the tiers of this version go first, while their
        // treatments still exist to be found.
        deleteStagingDataTiers(extractId, contentVersion);
        deleteStagingDataTreatments(extractId, contentVersion);
    }

    /**
     * Removes the tiers of the extract's treatments whose content version is below contentVersion.
     * With versions 2, 3 and 4 staged and contentVersion 4, the tiers of versions 2 and 3 go.
     */
    @Modifying
    @Transactional
    @Query("delete from STGTreatmentTier t where t.treatmentId in (select e.treatmentId from STGTreatment e"
            + " where e.extractId = :extractId and e.contentVersion < :contentVersion)")
    void deleteOldContentTiers(@Param("contentVersion") Long contentVersion, @Param("extractId") Long extractId);

    /**
     * Run after deleteOldContentTiers. Called alone, it leaves the tiers of the removed treatments
     * in place.
     */
    @Modifying
    @Transactional
    @Query("delete from STGTreatment e where e.extractId = :extractId and e.contentVersion < :contentVersion")
    void deleteOldContentTreatments(@Param("contentVersion") Long contentVersion, @Param("extractId") Long extractId);

    /**
     * Finds tiers through treatments of exactly this content version. Called after
     * deleteStagingDataTreatments, it deletes nothing.
     */
    @Modifying
    @Transactional
    @Query("delete from STGTreatmentTier t where t.treatmentId in (select e.treatmentId from STGTreatment e"
            + " where e.extractId = :extractId and e.contentVersion = :contentVersion)")
    void deleteStagingDataTiers(@Param("extractId") Long extractId, @Param("contentVersion") Long contentVersion);

    /**
     * The second step of deleteStagingData. Calling it alone keeps the tiers of the treatments it
     * removes.
     */
    @Modifying
    @Transactional
    @Query("delete from STGTreatment e where e.extractId = :extractId and e.contentVersion = :contentVersion")
    void deleteStagingDataTreatments(@Param("extractId") Long extractId, @Param("contentVersion") Long contentVersion);
}

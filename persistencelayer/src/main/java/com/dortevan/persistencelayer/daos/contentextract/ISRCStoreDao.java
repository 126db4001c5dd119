/*
 * Loads a company's stores current at a batch and drops a batch's rows. Stores whose newest
 * version carries the given activity code are left out. The latest-version subquery groups by
 * storeKey, and a null activityCode returns only stores whose code is null.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCStore;
import com.dortevan.persistencelayer.entities.util.ActivityCode;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

/**
 * Not cached: the caller sets linkedStgAddressKey on the returned stores.
 */
public interface ISRCStoreDao extends JpaRepository<SRCStore, Long> {

    /** The batch id comes second. */
    @Query("select s from SRCStore s where s.companyKey = :companyKey"
            + " and s.batchId = (select max(x.batchId) from SRCStore x where x.storeKey = s.storeKey and x.batchId <= :batchId)"
            + " and (s.activityCode is null or s.activityCode <> :activityCode)")
    List<SRCStore> findLatestStores(@Param("companyKey") String companyKey,
                                    @Param("batchId") Long batchId,
                                    @Param("activityCode") ActivityCode activityCode);

    /**
     * Deleting a batch removes only the versions it wrote. Versions from earlier batches become
     * the current ones again for findLatestStores.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCStore e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}

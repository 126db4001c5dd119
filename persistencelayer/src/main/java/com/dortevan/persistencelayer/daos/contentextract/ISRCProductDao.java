/*
 * Returns the current products of one product map group as of a batch, and drops a batch's rows.
 * The group filter applies to the outer row, but the latest-version subquery is per productKey. So
 * a product whose newest version at or below the batch moved to another group drops out of this
 * group entirely. Rows come sorted by productNKey, and a null activity code counts as not deleted.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCProduct;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;

public interface ISRCProductDao extends JpaRepository<SRCProduct, Long> {

    /** The batch id comes second. */
    @Query("select p from SRCProduct p where p.productMapGroupKey = :productMapGroupKey"
            + " and p.batchId = (select max(x.batchId) from SRCProduct x"
            + " where x.productKey = p.productKey and x.batchId <= :batchId)"
            + " and (p.activityCode is null or p.activityCode <> 'DELETE')"
            + " order by p.productNKey")
    List<SRCProduct> findCurrentProducts(@Param("productMapGroupKey") String productMapGroupKey,
                                         @Param("batchId") Long batchId);

    @Modifying
    @Transactional
    @Query("delete from SRCProduct e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}

/*
 * Reads and removes versioned product category rows, where each batch can add a new version of a
 * key. getCurrentProductCategory returns the version visible at a given batch, and deleteBatch
 * drops one batch's rows.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCProductCategory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Optional;

public interface ISRCProductCategoryDao extends JpaRepository<SRCProductCategory, Long> {

    /**
     * Results are cached per (batchId, key) pair, and no method here evicts them. Suppose versions
     * exist in batches 3, 5 and 8, and batchId is 6. The subquery then selects batch 5. If that
     * version is marked DELETE, the result is empty; it does not fall back to batch 3. Two rows in
     * the same key and batch make the single-result query fail.
     */
    @Cacheable("productcategory")
    @Query("select c from SRCProductCategory c where c.productCategoryKey = :productCategoryKey"
            + " and c.batchId = (select max(x.batchId) from SRCProductCategory x"
            + " where x.productCategoryKey = c.productCategoryKey and x.batchId <= :batchId)"
            + " and (c.activityCode is null or c.activityCode <> 'DELETE')")
    Optional<SRCProductCategory> getCurrentProductCategory(@Param("batchId") Long batchId,
                                                           @Param("productCategoryKey") String productCategoryKey);

    /**
     * A bulk JPQL delete: entities already loaded in the current persistence context are not
     * removed by it.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCProductCategory e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}

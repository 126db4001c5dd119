/*
 * Repository for CFGRegion, which links an extract to its regions; each region's extractRegionId
 * keys the rows of the region-level repositories. It lists an extract's regions or just their ids,
 * deletes them in bulk, and gives their latest update date.
 */
package com.dortevan.persistencelayer.daos.uiextract;

import com.dortevan.persistencelayer.entities.CFGRegion;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

public interface ICFGRegionDao extends JpaRepository<CFGRegion, Long> {

    @Query("select r from CFGRegion r where r.extractId = :extractId order by r.extractRegionId")
    List<CFGRegion> fetchAllByExtractId(@Param("extractId") Long extractId);

    @Query("select r.extractRegionId from CFGRegion r where r.extractId = :extractId order by r.extractRegionId")
    List<Long> fetchAllExtractRegionIdsByExtractId(@Param("extractId") Long extractId);

    /**
     * Deletes regions only. Clear the region-level rows first, using ids from
     * fetchAllExtractRegionIdsByExtractId, because once the regions are gone those ids can no
     * longer be found.
     */
    @Modifying
    @Transactional
    @Query("delete from CFGRegion r where r.extractId = :extractId")
    void deleteAllByExtractId(@Param("extractId") Long extractId);

    @Query("select max(r.lastUpdateDate) from CFGRegion r where r.extractId = :extractId")
    LocalDateTime findLatestUpdateDate(@Param("extractId") Long extractId);
}

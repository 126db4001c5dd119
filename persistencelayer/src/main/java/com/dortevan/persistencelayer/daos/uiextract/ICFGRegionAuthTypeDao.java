/*
 * Repository for CFGRegionAuthType rows, which belong to a region through extractRegionId. Fetch
 * and delete take a region id, while findLatestUpdateDate takes an extract id and reaches the rows
 * through CFGRegion. It therefore finds nothing once that extract's regions are deleted.
 */
package com.dortevan.persistencelayer.daos.uiextract;

import com.dortevan.persistencelayer.entities.CFGRegionAuthType;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

public interface ICFGRegionAuthTypeDao extends JpaRepository<CFGRegionAuthType, Long> {

    @Query("select e from CFGRegionAuthType e where e.extractRegionId = :extractRegionId order by e.regionAuthTypeId")
    List<CFGRegionAuthType> fetchAllByExtractRegionId(@Param("extractRegionId") Long extractRegionId);

    /**
     * Derived delete: Spring Data loads the matching entities and removes each one, rather than
     * issuing one bulk statement.
     */
    @Transactional
    void deleteByExtractRegionId(Long extractRegionId);

    /** Takes the extract id: the latest update over the rows of every region of the extract, or null. */
    @Query("select max(e.lastUpdateDate) from CFGRegionAuthType e"
            + " where e.extractRegionId in (select r.extractRegionId from CFGRegion r where r.extractId = :extractId)")
    LocalDateTime findLatestUpdateDate(@Param("extractId") Long extractId);
}

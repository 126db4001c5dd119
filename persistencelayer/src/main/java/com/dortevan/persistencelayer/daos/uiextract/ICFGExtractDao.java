/*
 * Repository for CFGExtract, whose id is set by the caller. It loads one extract, lists every
 * extract id in ascending order, or reads a single extract's lastUpdateDate without loading the
 * entity.
 */
package com.dortevan.persistencelayer.daos.uiextract;

import com.dortevan.persistencelayer.entities.CFGExtract;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.time.LocalDateTime;
import java.util.List;

/**
 * findByExtractId is not cached: callers change the returned extract.
 */
public interface ICFGExtractDao extends JpaRepository<CFGExtract, Long> {

    CFGExtract findByExtractId(Long extractId);

    @Query("select e.extractId from CFGExtract e order by e.extractId")
    List<Long> findAllExtractIds();

    /**
     * Null both when no extract has that id and when its date is unset.
     */
    @Query("select e.lastUpdateDate from CFGExtract e where e.extractId = :extractId")
    LocalDateTime findLastUpdateDate(@Param("extractId") Long extractId);
}

/*
 * Repository for CFGProdMapGroup rows, which belong directly to an extract through extractId. It
 * offers an ordered fetch, a delete and a latest-update lookup for one extract.
 */
package com.dortevan.persistencelayer.daos.uiextract;

import com.dortevan.persistencelayer.entities.CFGProdMapGroup;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.time.LocalDateTime;
import java.util.List;

public interface ICFGProdMapGroupDao extends JpaRepository<CFGProdMapGroup, Long> {

    @Query("select e from CFGProdMapGroup e where e.extractId = :extractId order by e.prodMapGroupId")
    List<CFGProdMapGroup> fetchAllByExtractId(@Param("extractId") Long extractId);

    @Transactional
    void deleteByExtractId(Long extractId);

    /**
     * max over no rows is null, so an extract with no groups gives null rather than an exception.
     */
    @Query("select max(e.lastUpdateDate) from CFGProdMapGroup e where e.extractId = :extractId")
    LocalDateTime findLatestUpdateDate(@Param("extractId") Long extractId);
}

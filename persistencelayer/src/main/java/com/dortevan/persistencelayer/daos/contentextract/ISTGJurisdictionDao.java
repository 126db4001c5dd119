/*
 * Clears an extract's staged jurisdiction rows in three ways: all of them, content versions below
 * a given one, or one exact version.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.STGJurisdiction;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ISTGJurisdictionDao extends JpaRepository<STGJurisdiction, Long> {

    /**
     * Deletes the extract's jurisdiction rows across every content version; an extract without
     * rows deletes nothing.
     */
    @Modifying
    @Transactional
    @Query("delete from STGJurisdiction e where e.extractId = :extractId")
    void deleteAllByExtractId(@Param("extractId") Long extractId);

    /** Deletes the extract's rows of older content versions; contentVersion is kept. */
    @Modifying
    @Transactional
    @Query("delete from STGJurisdiction e where e.extractId = :extractId and e.contentVersion < :contentVersion")
    void deleteOldContent(@Param("contentVersion") Long contentVersion, @Param("extractId") Long extractId);

    /**
     * Argument order is extractId then contentVersion, opposite to deleteOldContent. Both are
     * Long, so a swap compiles silently. For example, contentVersion 10 removes only version 10's
     * rows and keeps 9 and 11.
     */
    @Modifying
    @Transactional
    @Query("delete from STGJurisdiction e where e.extractId = :extractId and e.contentVersion = :contentVersion")
    void deleteStagingData(@Param("extractId") Long extractId, @Param("contentVersion") Long contentVersion);
}

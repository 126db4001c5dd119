/*
 * Manages reference list values through the inherited repository methods, plus a bulk delete of
 * one batch's rows.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCReferenceListValue;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ISRCReferenceListValueDao extends JpaRepository<SRCReferenceListValue, Long> {

    /**
     * Bypasses the persistence context: values already loaded in it are not removed.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCReferenceListValue e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}

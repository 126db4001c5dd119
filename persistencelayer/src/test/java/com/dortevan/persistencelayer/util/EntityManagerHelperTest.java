/*
 * Runs EntityManagerHelper's bulk saves in a Spring Boot context with no web server, then checks
 * the rows with JPQL counts. One test saves a location and expects a generated id on the given
 * instance plus one row. The other saves a treatment, gives its tiers the new id and merges the
 * list, then expects one treatment row, two tier rows and the stored rate. Negative extract ids
 * keep these rows apart from any others.
 */
package com.dortevan.persistencelayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dortevan.persistencelayer.entities.STGLocation;
import com.dortevan.persistencelayer.entities.STGTreatment;
import com.dortevan.persistencelayer.entities.STGTreatmentTier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
public class EntityManagerHelperTest {

    @Autowired
    private EntityManagerHelper entityManagerHelper;

    @PersistenceContext
    private EntityManager entityManager;

    @Test
    public void bulkSaveInsertsTheGivenInstances() {
        // Extract id -1 marks this test's row for the count below.
        final Set<STGLocation> locations = Collections.singleton(
                STGLocation.builder().locationKey("C1:US").extractId(-1L).build());

        entityManagerHelper.bulkSave(locations);

        assertNotNull(locations.iterator().next().getLocationId());
        assertEquals(1L, count("select count(l) from STGLocation l where l.extractId = :id", -1L));
    }

    @Test
    public void treatmentsKeepTheirIdsAndTheMergeWritesTheirTiersOnce() {
        final STGTreatment treatment = STGTreatment.builder().treatmentKey("1:0.0625").treatmentNKey(7L)
                .rate(new BigDecimal("0.0625")).extractId(-2L).treatmentTiers(new ArrayList<>()).build();
        treatment.getTreatmentTiers().add(STGTreatmentTier.builder().tierOrder(1L).amountLow(BigDecimal.ZERO).build());
        treatment.getTreatmentTiers().add(STGTreatmentTier.builder().tierOrder(2L).amountLow(BigDecimal.TEN).build());
        final List<STGTreatment> treatments = Collections.singletonList(treatment);

        entityManagerHelper.bulkSaveWithoutClear(treatments);
        final Long treatmentId = treatment.getTreatmentId();
        assertNotNull(treatmentId);
        // Tiers hold the treatment id as a plain field, so it is copied to them after the first
        // save assigns it and before the merge writes them.
        treatment.getTreatmentTiers().forEach(tier -> tier.setTreatmentId(treatmentId));
        // Merging the already saved treatment must not add a second treatment row; the count below
        // stays one.
        entityManagerHelper.bulkSaveMerge(treatments);

        assertEquals(1L, count("select count(t) from STGTreatment t where t.extractId = :id", -2L));
        assertEquals(2L, count("select count(t) from STGTreatmentTier t where t.treatmentId = :id", treatmentId));
        // compareTo ignores scale, which BigDecimal.equals does not, so a rate stored with another
        // scale still matches.
        assertEquals(0, new BigDecimal("0.0625").compareTo(entityManager.createQuery(
                "select t.rate from STGTreatment t where t.treatmentId = :id", BigDecimal.class)
                .setParameter("id", treatmentId).getSingleResult()));
    }

    /**
     * Runs a JPQL count with one :id parameter and returns its Long result.
     */
    private long count(final String jpql, final Long id) {
        return entityManager.createQuery(jpql, Long.class).setParameter("id", id).getSingleResult();
    }
}

/*
 * Spring Data JPA repository that finds jurisdiction locations as of a batch. The region query
 * keeps rows of a country, and of a state if one is given. An order n lets only the first n of
 * state, province, district, county, city, postal and postal4 be non-null: order 2 allows state
 * and province rows but no district or lower, and order 0 returns country rows alone. The numbered
 * Step queries each match one shape of address, from postal4 rows down to the country row. They
 * are built from the shared fragments and compare upper-cased columns with the arguments.
 */
package com.dortevan.persistencelayer.daos.contentextract;

import com.dortevan.persistencelayer.entities.SRCJurisdictionLocation;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A row's level is its deepest non-null name column. Every lookup returns the latest version of
 * each location as of the batch, leaving out locations whose latest version is a DELETE.
 */
public interface ISRCJurisdictionLocDao extends JpaRepository<SRCJurisdictionLocation, Long> {

    /**
     * Appended to every query here, so each must alias its entity as l and bind batchId. It keeps
     * the newest version of each jurisdictionLocationKey up to the batch and drops keys whose
     * newest version is a DELETE.
     */
    String LATEST = " and l.batchId = (select max(x.batchId) from SRCJurisdictionLocation x"
            + " where x.jurisdictionLocationKey = l.jurisdictionLocationKey and x.batchId <= :batchId)"
            + " and (l.activityCode is null or l.activityCode <> 'DELETE')";
    /**
     * Opens the where clause for steps 2 to 9. The country must match the name or either code
     * after upper-casing, so callers must pass upper-case text. A null province is no restriction,
     * but country has no such null escape.
     */
    String STEP = "select l from SRCJurisdictionLocation l where l.companyKey = :contentKey"
            + " and (upper(l.countryName) = :country or upper(l.country2Char) = :country or upper(l.country3Char) = :country)"
            + " and (:province is null or upper(l.provinceName) = :province)";
    /**
     * Unlike province, state has no null check, so a null state matches no row.
     */
    String STATE = " and (upper(l.stateName) = :state or upper(l.state2Char) = :state or upper(l.state3Char) = :state)";

    /** Rows of the country (and state, when given) at or above the LocationAttribute order. */
    @Query("select l from SRCJurisdictionLocation l where l.companyKey = :dataProviderKey and l.countryName = :country"
            + " and (:state is null or l.stateName = :state)"
            + " and (:order >= 1 or l.stateName is null) and (:order >= 2 or l.provinceName is null)"
            + " and (:order >= 3 or l.districtName is null) and (:order >= 4 or l.countyName is null)"
            + " and (:order >= 5 or l.cityName is null) and (:order >= 6 or l.postalName is null)"
            + " and (:order >= 7 or l.postal4Name is null)" + LATEST)
    List<SRCJurisdictionLocation> getAllCurrentJurisdictionLocsForRegion(@Param("batchId") Long batchId,
                                                                         @Param("country") String country,
                                                                         @Param("state") String state,
                                                                         @Param("dataProviderKey") String dataProviderKey,
                                                                         @Param("order") int order);

    /**
     * Matches the state by name or two-char code exactly, with no upper-casing. Province and
     * district are not checked, so several rows can match, and then the Optional lookup throws.
     */
    @Query("select l from SRCJurisdictionLocation l where l.companyKey = :companyKey"
            + " and (l.stateName = :state or l.state2Char = :state) and l.stateName is not null"
            + " and l.countyName is null and l.cityName is null and l.postalName is null and l.postal4Name is null" + LATEST)
    Optional<SRCJurisdictionLocation> getJurisdictionLocationByState(@Param("batchId") Long batchId,
                                                                     @Param("state") String state,
                                                                     @Param("companyKey") String companyKey);

    /**
     * Returns the country-level row, whose every name column below country is null, by exact
     * countryName only.
     */
    @Query("select l from SRCJurisdictionLocation l where l.companyKey = :companyKey and l.countryName = :countryName"
            + " and l.stateName is null and l.provinceName is null and l.districtName is null and l.countyName is null"
            + " and l.cityName is null and l.postalName is null and l.postal4Name is null" + LATEST)
    Optional<SRCJurisdictionLocation> getJurisdictionLocation(@Param("batchId") Long batchId,
                                                              @Param("countryName") String countryName,
                                                              @Param("companyKey") String companyKey);

    /** Step 1: postal4 rows of the postal; a null country, province or state is no restriction. */
    @Query("select l from SRCJurisdictionLocation l where l.companyKey = :contentKey"
            + " and (:country is null or upper(l.countryName) = :country or upper(l.country2Char) = :country"
            + " or upper(l.country3Char) = :country)"
            + " and (:province is null or upper(l.provinceName) = :province)"
            + " and (:state is null or upper(l.stateName) = :state or upper(l.state2Char) = :state"
            + " or upper(l.state3Char) = :state)"
            + " and l.postalName = :postal and l.postal4Name is not null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep12(@Param("batchId") Long batchId,
                                                                      @Param("contentKey") String contentKey,
                                                                      @Param("country") String country,
                                                                      @Param("province") String province,
                                                                      @Param("state") String state,
                                                                      @Param("postal") String postal);

    /**
     * Step 2: rows with this county, city and postal but no postal4. postalName is compared as
     * given, while county and city are upper-cased.
     */
    @Query(STEP + STATE + " and upper(l.countyName) = :county and upper(l.cityName) = :city"
            + " and l.postalName = :postal and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep2(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state,
                                                                     @Param("county") String county,
                                                                     @Param("city") String city,
                                                                     @Param("postal") String postal);

    /**
     * Step 3: city and postal without postal4; county is not checked, so rows with any county or
     * none qualify.
     */
    @Query(STEP + STATE + " and upper(l.cityName) = :city and l.postalName = :postal and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep3(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state,
                                                                     @Param("city") String city,
                                                                     @Param("postal") String postal);

    /**
     * Step 4: county and postal without postal4; any city, including none, qualifies.
     */
    @Query(STEP + STATE + " and upper(l.countyName) = :county and l.postalName = :postal and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep4(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state,
                                                                     @Param("county") String county,
                                                                     @Param("postal") String postal);

    /**
     * Step 5: any row of the state with this postal and no postal4, whatever its county and city.
     */
    @Query(STEP + STATE + " and l.postalName = :postal and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep5(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state,
                                                                     @Param("postal") String postal);

    /**
     * Step 6: county and city rows with no postal below them.
     */
    @Query(STEP + STATE + " and upper(l.countyName) = :county and upper(l.cityName) = :city"
            + " and l.postalName is null and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep6(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state,
                                                                     @Param("county") String county,
                                                                     @Param("city") String city);

    /**
     * Step 7: city rows without postal, in any county or none.
     */
    @Query(STEP + STATE + " and upper(l.cityName) = :city and l.postalName is null and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep7(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state,
                                                                     @Param("city") String city);

    /**
     * Step 8: county-level rows, which have the county set and city, postal and postal4 null;
     * districtName is not checked.
     */
    @Query(STEP + STATE + " and upper(l.countyName) = :county and l.cityName is null"
            + " and l.postalName is null and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep8(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state,
                                                                     @Param("county") String county);

    /**
     * Step 9: rows of the state with no county, city or postal. District and province rows of that
     * state also qualify here, since neither column is tested.
     */
    @Query(STEP + STATE + " and l.countyName is null and l.cityName is null"
            + " and l.postalName is null and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep9(@Param("batchId") Long batchId,
                                                                     @Param("contentKey") String contentKey,
                                                                     @Param("country") String country,
                                                                     @Param("province") String province,
                                                                     @Param("state") String state);

    /**
     * Step 10: the country row matched by name or either code in upper case; it does not use STEP,
     * so every lower column must be null.
     */
    @Query("select l from SRCJurisdictionLocation l where l.companyKey = :contentKey"
            + " and (upper(l.countryName) = :country or upper(l.country2Char) = :country or upper(l.country3Char) = :country)"
            + " and l.stateName is null and l.provinceName is null and l.districtName is null and l.countyName is null"
            + " and l.cityName is null and l.postalName is null and l.postal4Name is null" + LATEST)
    Set<SRCJurisdictionLocation> getJurisdictionLocsForLocationStep10(@Param("batchId") Long batchId,
                                                                      @Param("contentKey") String contentKey,
                                                                      @Param("country") String country);

    /**
     * Bulk delete of one batch's rows, not reflected in entities already loaded.
     */
    @Modifying
    @Transactional
    @Query("delete from SRCJurisdictionLocation e where e.batchId = :batchId")
    void deleteBatch(@Param("batchId") Long batchId);
}

package com.dortevan.contentextract.staging.util;

import com.dortevan.persistencelayer.entities.CFGExtract;
import com.dortevan.persistencelayer.entities.SRCStore;
import com.dortevan.persistencelayer.entities.util.LocationAttribute;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * Utility methods for checking location granularity.
 *
 */
public final class LocationUtils {

    private static final Logger LOG = ESAPI.getLogger(LocationUtils.class);


    private LocationUtils() {
    }

    /**
     * Finds the lowest included granularity attribute in the extract configuration.
     *
     * @param extract Extract configuration
     * @return lowest location attribute from the configuration.
     */
    public static LocationAttribute findLowestIncludeAttribute(CFGExtract extract) {
        LocationAttribute result;
        // Flags are checked in this fixed order and the first TRUE wins; null flags count as
        // false, and with none set the result is COUNTRY.
        if (Boolean.TRUE.equals(extract.getIncludePostal4())) {
            result = LocationAttribute.GEOCODE;
        } else if (Boolean.TRUE.equals(extract.getIncludePostal())) {
            result = LocationAttribute.POSTCODE;
        } else if (Boolean.TRUE.equals(extract.getIncludeCity())) {
            result = LocationAttribute.CITY;
        } else if (Boolean.TRUE.equals(extract.getIncludeCounty())) {
            result = LocationAttribute.COUNTY;
        } else if (Boolean.TRUE.equals(extract.getIncludeDistrict())) {
            result = LocationAttribute.DISTRICT;
        } else if (Boolean.TRUE.equals(extract.getIncludeProvince())) {
            result = LocationAttribute.PROVINCE;
        } else if (Boolean.TRUE.equals(extract.getIncludeState())) {
            result = LocationAttribute.STATE;
        } else {
            result = LocationAttribute.COUNTRY;
        }

        // Include ranges results in one of the postal granularities
        if (Boolean.TRUE.equals(extract.getIncludeRanges()) && result.getOrder() < LocationAttribute.POSTCODE.getOrder()) {
            // A result whose order is below POSTCODE's is raised to POSTCODE; results at or above
            // that order are kept.
            result = LocationAttribute.POSTCODE;
        }

        LOG.debug(Logger.EVENT_UNSPECIFIED, "Lowest include attribute: " + result + " found for extract configuration: " + extract);
        return result;
    }

    /**
     * Compare the configuration requirement and the SRCStore detail.
     * Check if the SRCStore Attributes are not at the same or more
     * detailed level than the configuration detail.
     *
     * @param extract configuration entity to check
     * @param store source store to check
     * @return True if the SRCStore has a lower location granularity than the configuration requires.
     */
    public static boolean compareConfigAndStoreLocationDetail(CFGExtract extract, SRCStore store) {
        boolean storeHasLowerGranularity = false;
        // The checks below are independent and never return early, so any one populated store
        // field meeting its threshold yields true.
        LocationAttribute locationAttribute = findLowestIncludeAttribute(extract);

        if (null != store.getPostal4() && locationAttribute.getOrder() < LocationAttribute.GEOCODE.getOrder()) {
            storeHasLowerGranularity = true;
        }
        if (null != store.getPostal() && locationAttribute.getOrder() < LocationAttribute.POSTCODE.getOrder()) {
            storeHasLowerGranularity = true;
        }
        if (null != store.getCity() && locationAttribute.getOrder() < LocationAttribute.CITY.getOrder()) {
            storeHasLowerGranularity = true;
        }
        if (null != store.getCounty() && locationAttribute.getOrder() < LocationAttribute.COUNTY.getOrder()) {
            storeHasLowerGranularity = true;
        }

        // False when postal4, postal, city and county are all null on the store, or when the
        // configured attribute's order is too high for every populated field.
        return storeHasLowerGranularity;
    }
}

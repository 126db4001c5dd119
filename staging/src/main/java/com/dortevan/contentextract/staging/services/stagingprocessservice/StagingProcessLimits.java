package com.dortevan.contentextract.staging.services.stagingprocessservice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Decides whether an extract runs on the large-extract pool. An extract is big when its US states
 * or its product categories exceed their own limits, or when it includes ZIP+4 locations and
 * states times product categories exceed the ZIP+4 limit.
 */
@Component
public class StagingProcessLimits {

    private final int maxStates;

    private final long maxProductCategories;

    private final long maxPostal4Combinations;

    @Autowired
    public StagingProcessLimits(@Value("${bigExtract.maxStates.staging:25}") final int givenMaxStates,
                                @Value("${bigExtract.maxProductCategories.staging:2000}") final long givenMaxProductCategories,
                                @Value("${bigExtract.maxPostal4Combinations.staging:5000}") final long givenMaxPostal4Combinations) {
        maxStates = givenMaxStates;
        maxProductCategories = givenMaxProductCategories;
        maxPostal4Combinations = givenMaxPostal4Combinations;
    }

    public boolean isBigExtract(final long productCategoryCount, final int stateCount, final boolean includePostal4) {
        if (stateCount > maxStates || productCategoryCount > maxProductCategories) {
            return true;
        }
        return includePostal4 && stateCount * productCategoryCount > maxPostal4Combinations;
    }
}

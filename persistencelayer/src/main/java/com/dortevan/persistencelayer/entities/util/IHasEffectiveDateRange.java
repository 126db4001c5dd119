package com.dortevan.persistencelayer.entities.util;

import java.time.LocalDateTime;

/**
 * An entity with an effective date range (null end = open) and a merge precedence label. The range
 * is the entity's own start and end date unless it says otherwise.
 */
public interface IHasEffectiveDateRange {

    LocalDateTime getStartDate();

    LocalDateTime getEndDate();

    void setStartDate(LocalDateTime startDate);

    void setEndDate(LocalDateTime endDate);

    default LocalDateTime getRangeStart() {
        return getStartDate();
    }

    default LocalDateTime getRangeEnd() {
        return getEndDate();
    }

    default void setRangeStart(LocalDateTime rangeStart) {
        setStartDate(rangeStart);
    }

    default void setRangeEnd(LocalDateTime rangeEnd) {
        setEndDate(rangeEnd);
    }

    String getPrecedence();

    void setPrecedence(String precedence);

    LocalDateTime getCreationDate();

    LocalDateTime getLastUpdateDate();

    /**
     * @return a full copy of the same class.
     */
    <T extends IHasEffectiveDateRange> T copyEntity();
}

package com.dortevan.persistencelayer.entities.util;

import java.time.LocalDateTime;

/**
 * An entity with an effective date range (null end = open) and a merge precedence label.
 */
public interface IHasEffectiveDateRange {

    LocalDateTime getRangeStart();

    LocalDateTime getRangeEnd();

    void setRangeStart(LocalDateTime rangeStart);

    void setRangeEnd(LocalDateTime rangeEnd);

    String getPrecedence();

    void setPrecedence(String precedence);

    LocalDateTime getCreationDate();

    LocalDateTime getLastUpdateDate();

    /**
     * @return a full copy of the same class.
     */
    <T extends IHasEffectiveDateRange> T copyEntity();
}

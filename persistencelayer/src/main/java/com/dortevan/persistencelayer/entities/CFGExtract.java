/*
 * JPA entity for CFG_EXTRACT holding one extract's settings: owner and audit fields, a content
 * begin date, a grouping rule, a treatment mapping method and eleven Boolean include flags. Lombok
 * @Data generates getters and setters for every field.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.GroupingRule;

import java.time.LocalDateTime;
import java.time.Month;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

@Data
@Entity
@Table(name = "CFG_EXTRACT")
public class CFGExtract {

    /** Content begin date used when an extract has none. */
    public static final LocalDateTime EARLIEST_POSSIBLE_CONTENT_DATE = LocalDateTime.of(2000, Month.JANUARY, 1, 0, 0);

    private static final String PRODUCT_KEY_MAPPING = "productKey";

    /**
     * Not generated, so the caller must set extractId before saving.
     */
    @Id
    private Long extractId;

    private String name;

    private String companyKey;

    /** Name of the company as of the staged batch; set per run, not stored. */
    @Transient
    private String companyName;

    private String createdBy;

    private LocalDateTime lastUpdateDate;

    private String lastUpdatedBy;

    private LocalDateTime contentBeginDate;

    /**
     * Stored by constant name, so renaming a GroupingRule constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private GroupingRule groupingRule;

    /** "productCategoryKey" or "productKey"; null means "productKey". */
    private String treatmentMappingMethod;

    /**
     * These flags are Boolean wrappers and can be null; unboxing a null flag throws
     * NullPointerException.
     */
    private Boolean includeInvoiceDesc;

    private Boolean includeStores;

    private Boolean includeLocations;

    private Boolean includeRanges;

    private Boolean includePostal4;

    private Boolean includePostal;

    private Boolean includeCity;

    private Boolean includeCounty;

    private Boolean includeDistrict;

    private Boolean includeProvince;

    private Boolean includeState;

    /**
     * Example: null gives "productKey", while a stored "productCategoryKey", or any other string,
     * comes back unchanged.
     */
    public String getSafeTreatmentMappingMethod() {
        return treatmentMappingMethod == null ? PRODUCT_KEY_MAPPING : treatmentMappingMethod;
    }
}

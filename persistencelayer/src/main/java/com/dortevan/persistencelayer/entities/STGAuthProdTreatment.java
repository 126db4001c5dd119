/*
 * Maps one STG_AUTH_PROD_TREATMENT row linking an authority and a product or product category to a
 * treatment key over a date range. Only getters, setters and toString are generated, so equality
 * is object identity. A copyEntity result never equals its source, and a hash set keeps both.
 */
package com.dortevan.persistencelayer.entities;

import com.dortevan.persistencelayer.entities.util.ActivityCode;
import com.dortevan.persistencelayer.entities.util.IHasEffectiveDateRange;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "STG_AUTH_PROD_TREATMENT")
public class STGAuthProdTreatment implements IHasEffectiveDateRange {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long authProdTreatmentId;

    private Long authProdTreatmentNKey;

    private Long extractId;

    private String authorityKey;

    private Long authorityNKey;

    private String productCategoryKey;

    private Long productCategoryNKey;

    private String productKey;

    private Long productNKey;

    /**
     * Widened to 4000 characters from the JPA default of 255.
     */
    @Column(length = 4000)
    private String treatmentKey;

    private Long treatmentNKey;

    private String taxType;

    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private Long batchId;

    private Long extractRegionId;

    private LocalDateTime creationDate;

    private LocalDateTime lastUpdateDate;

    private Long contentVersion;

    @Enumerated(EnumType.STRING)
    private ActivityCode activityCode;

    /**
     * Unstored, but copyEntity keeps it because toBuilder copies every field.
     */
    @Transient
    private String precedence;

    /**
     * The category key for the "productCategoryKey" mapping method, the product key otherwise.
     */
    public String getMappingKey(final String treatmentMappingMethod) {
        // The constant is on the left, so a null method selects productKey instead of throwing.
        // Any other spelling, e.g. "ProductCategoryKey", also selects productKey.
        return "productCategoryKey".equals(treatmentMappingMethod) ? productCategoryKey : productKey;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IHasEffectiveDateRange> T copyEntity() {
        return (T) toBuilder().build();
    }
}

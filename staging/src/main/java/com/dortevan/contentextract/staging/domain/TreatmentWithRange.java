/*
 * Wraps an STGTreatment with an effective date range so it can be handled through
 * IHasEffectiveDateRange. The range getters and setters map onto the startDate and endDate
 * inherited from EntityWithRange. Creation and update dates are read from the wrapped treatment.
 * copyEntity returns a copy whose treatment is rebuilt as its own object.
 */
package com.dortevan.contentextract.staging.domain;

import com.dortevan.persistencelayer.entities.STGTreatment;
import com.dortevan.persistencelayer.entities.util.IHasEffectiveDateRange;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class TreatmentWithRange extends EntityWithRange implements Serializable, IHasEffectiveDateRange {
	private static final long serialVersionUID = 6187521612896425420L;

	private STGTreatment stgTreatment;

	private String precedence;

	private boolean isExhausted = false;

	/**
	 * The builder covers only the three constructor arguments, so toBuilder carries startDate,
	 * endDate and stgTreatment but not precedence or isExhausted.
	 */
	@Builder(toBuilder = true)
	public TreatmentWithRange(final LocalDateTime startDate, final LocalDateTime endDate,
			final STGTreatment stgTreatment) {
		super(startDate, endDate);
		this.stgTreatment = stgTreatment;
	}

	@Override
	public LocalDateTime getRangeStart() {
		return startDate;
	}

	@Override
	public LocalDateTime getRangeEnd() {
		return endDate;
	}

	@Override
	public String getPrecedence() {
		return precedence;
	}

	@SuppressWarnings("unchecked")
	public <T extends IHasEffectiveDateRange> T copyEntity() {
		// The copy gets a newly built STGTreatment, so setters on the copy's treatment leave the
		// original's untouched. The copy's precedence is null and isExhausted is false;
		// stgTreatment must be non-null.
		return (T) this.toBuilder().stgTreatment(this.getStgTreatment().toBuilder().build()).build();
	}

	public void setRangeStart(final LocalDateTime rangeStart) {
		setStartDate(rangeStart);
	}

	public void setRangeEnd(final LocalDateTime rangeEnd) {
		setEndDate(rangeEnd);
	}

	public void setPrecedence(final String precedence) {
		this.precedence = precedence;
	}

	/**
	 * @return The creationDate of the underlying stgTreatment.
	 */
	@Override
	public LocalDateTime getCreationDate() {
		return getStgTreatment().getCreationDate();
	}

	/**
	 * @return The lastUpdateDate of the underlying stgTreatment.
	 */
	@Override
	public LocalDateTime getLastUpdateDate() {
		return getStgTreatment().getLastUpdateDate();
	}
}

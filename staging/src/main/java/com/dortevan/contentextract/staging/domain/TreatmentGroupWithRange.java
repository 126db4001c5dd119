/*
 * Pairs a staged treatment group with a start and an end date, which are stored in EntityWithRange
 * through the super constructor. The builder is generated from that constructor, toBuilder starts
 * a builder from an existing instance, and equality also compares the superclass's fields.
 */
package com.dortevan.contentextract.staging.domain;

import com.dortevan.persistencelayer.entities.STGTreatmentGroup;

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
public class TreatmentGroupWithRange extends EntityWithRange implements Serializable {
	private static final long serialVersionUID = -2870419566387612311L;

	private STGTreatmentGroup stgTreatmentGroup;

	@Builder(toBuilder = true)
	public TreatmentGroupWithRange(final LocalDateTime startDate, final LocalDateTime endDate,
			final STGTreatmentGroup stgTreatmentGroup) {
		super(startDate, endDate);
		this.stgTreatmentGroup = stgTreatmentGroup;
	}
}

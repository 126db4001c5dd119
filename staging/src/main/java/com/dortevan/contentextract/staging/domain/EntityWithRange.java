/*
 * Holds an optional start and end time and keeps a Guava Range over them in step: the two-date
 * constructor and both setters rebuild range from whichever dates are set.
 */
package com.dortevan.contentextract.staging.domain;

import com.google.common.collect.Range;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Base entity class with range
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityWithRange implements Serializable {

	private static final long serialVersionUID = 3668223395085437693L;

	protected LocalDateTime startDate;
	protected LocalDateTime endDate;
	/**
	 * Derived from the dates. The Lombok all-args constructor and generated setRange assign it
	 * directly without recomputing, so it can disagree with them.
	 */
	protected Range<LocalDateTime> range;

	public EntityWithRange(LocalDateTime startDate, LocalDateTime endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.computeRange();
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
		this.computeRange();
	}

	public void setEndDate(LocalDateTime endDate) {
		this.endDate = endDate;
		this.computeRange();
	}

	/**
	 * Computes the range of the entity
	 */
	private void computeRange() {
		// Start T1 and end T2 give [T1..T2]; only T1 gives [T1..+∞); neither gives null.
		// Range.closed throws IllegalArgumentException if start is after end, so to move an
		// interval later, set the end before the start.
		if (startDate != null && endDate != null) {
			this.range = Range.closed(startDate, endDate);
		} else if (startDate != null) {
			this.range = Range.atLeast(startDate);
		} else if (endDate != null) {
			this.range = Range.atMost(endDate);
		} else {
			this.range = null;
		}
	}
}

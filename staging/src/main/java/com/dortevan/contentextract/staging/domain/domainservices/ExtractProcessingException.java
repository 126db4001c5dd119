/*
 * Unchecked exception for extract processing failures, carrying a message and optionally a cause.
 */
package com.dortevan.contentextract.staging.domain.domainservices;

public final class ExtractProcessingException extends RuntimeException {

	public ExtractProcessingException(final String message) {
		super(message);
	}

	public ExtractProcessingException(final String message, final Throwable cause) {
		super(message, cause);
	}

}

/*
 * Checked exception offering the four standard Exception constructors, so callers can attach a
 * message, a cause, both, or neither.
 */
package com.drabetra.rpom.exception;

public class RequestParamConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestParamConversionException() {
		super();
	}

	public RequestParamConversionException(String message) {
		super(message);
	}

	public RequestParamConversionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Exception derives the message from cause.toString(), or null when cause is null.
	 */
	public RequestParamConversionException(Throwable cause) {
		super(cause);
	}

}

/*
 * Checked exception mirroring the standard Exception constructors, so a message, a cause, or both
 * can be passed through.
 */
package com.drabetra.rpom.exception;

/**
 * 
 * General purpose exception.
 */
public class RpomException extends Exception {

	private static final long serialVersionUID = 1L;

	public RpomException() {
		super();
	}

	public RpomException(String message) {
		super(message);
	}

	/**
	 * The message comes from cause.toString(), or is null when cause is null.
	 */
	public RpomException(Throwable cause) {
		super(cause);
	}

	public RpomException(String message, Throwable cause) {
		super(message, cause);
	}
	
}

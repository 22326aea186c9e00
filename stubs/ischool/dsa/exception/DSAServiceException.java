// Stand-in for the iSchool DSA framework (not to be had): the exception that Services throws.
package ischool.dsa.exception;

import ischool.dsa.interfaces.DocumentService;

public class DSAServiceException extends RuntimeException {
	private final String code;

	public DSAServiceException(DocumentService service, String code, String message) {
		this(service, code, message, null);
	}

	public DSAServiceException(DocumentService service, String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

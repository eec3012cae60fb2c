// Stand-in for the OAL that the host application supplies: only what the listeners call.
package org.calrarex.oal;

/**
 * Reports why an operation failed.
 */
public class DOFException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DOFException(Throwable cause) {
		super(cause);
	}
}

/*
 * Runtime exception whose message is its ErrorCode's format filled in with the given arguments,
 * optionally keeping a cause.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		super(String.format(errorCode.getMessage(), args));
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(String.format(errorCode.getMessage(), args), cause);
	}
}

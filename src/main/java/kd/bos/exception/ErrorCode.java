/*
 * Pairs an error code with a message format, which KDException fills in with the error's
 * arguments.
 */
package kd.bos.exception;

/**
 * An error's code and its message; the message is a format that takes the error's arguments.
 */
public class ErrorCode {
	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

/*
 * An unchecked exception that also carries an ERPExceptionType. The constructors without a type
 * use ERROR, and getType returns whatever level was passed in.
 */
package dravedor.erp.framework.exception;

/**
 * The framework's unchecked exception; it keeps its level, ERROR unless given.
 */
public class ERPException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is null when a null type is passed; nothing checks it.
	 */
	private final ERPExceptionType type;

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(ERPExceptionType type, String message) {
		super(message);
		this.type = type;
	}

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPExceptionType getType() {
		return type;
	}
}

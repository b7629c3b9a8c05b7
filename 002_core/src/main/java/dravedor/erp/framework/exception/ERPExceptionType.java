/*
 * The two levels an ERPException can carry; ERROR is the default.
 */
package dravedor.erp.framework.exception;

/**
 * 异常级别
 */
public enum ERPExceptionType {
	ERROR, WARN
}

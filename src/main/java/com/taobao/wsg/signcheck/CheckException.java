/*
 * A checked exception that carries an error-code enum alongside the usual message and cause, so
 * callers can branch on the kind of failure. Both printStackTrace overloads write an "ErrorCode =
 * ..." line before the standard trace.
 */
package com.taobao.wsg.signcheck;

import java.io.PrintStream;
import java.io.PrintWriter;

/*
 * 异常类
 * Exception for local check
 */
public class CheckException extends Exception {
	private static final long serialVersionUID = -3539232670749833953L;
	public static enum EM_ERROR_CODE {
		// 未知错误
		ER_UNKNOWN_ERROR,
		// 数据错误
		ER_DATA_ERROR,
		// 密钥未找到
		ER_KEY_NOT_EXIST,
		// 密钥版本错误
		ER_KEYVERSION_ERROR,
		// 解密失败
		ER_DECRYPT_FAILED,
		// 不支持的算法
		ER_UNSUPPROT_ALGORITHM,
		// 签名验证失败
		ER_SIGN_CHECK_FAILED,
	}
	
	private EM_ERROR_CODE errorCode;
	/**
	 * This constructor leaves the message and cause null, so the code is the only description of
	 * the failure, and it stays null if null is passed.
	 */
	public CheckException(EM_ERROR_CODE code)
	{
		errorCode = code;
	}
	
	public CheckException(String message, EM_ERROR_CODE errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
	
	public CheckException(Throwable cause, EM_ERROR_CODE errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public CheckException(String message, Throwable cause, EM_ERROR_CODE errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	
	public EM_ERROR_CODE getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(EM_ERROR_CODE errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Both the stream and the writer variant are overridden, so the code line is printed whichever
	 * sink is used.
	 */
	public void printStackTrace(PrintStream err) {
		err.println("ErrorCode = " + this.getErrorCode());
		super.printStackTrace(err);
	}
	
	public void printStackTrace(PrintWriter err) {	
		err.println("ErrorCode = " + this.getErrorCode());
		super.printStackTrace(err);
	}
}

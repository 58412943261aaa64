/*
 * Carries a typed ErrorCode alongside the usual message and cause, so callers can branch on the
 * failing stage; the code also appears in stack traces and in toString.
 */
package com.taobao.wsgsvr;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WsgException extends Exception
{
	private static final long serialVersionUID = -3539232670749833954L;
	/**
	 * Grouped by numeric range: 0 to 6 for general configuration and input errors, 100 to 199 for
	 * the AS family, and 200 to 204 for UA token errors; getValue exposes the number.
	 */
	public enum ErrorCode {
		ErrNone(0),// 0 
		ErrInputAlg(1), //1 input alg error
		ErrInputData(2), //2 input data 非法
		ErrNoSuchKey(3), //3 no such key in conf
		ErrKeyVersion(4),//4 key version error
		ErrNoCfgLoaded(5), //5 no cfg inited.
		ErrDataDecrypt(6),	//6 decrypt error
		
		ErrASInvalidParam(100),  //参数错误(appKey,sign,version等)
		ErrASFailedQueryTair(101), 
		ErrASFailedDecryptTairData(102),
		ErrASInvalidTairData(103),
		ErrASInvalidHeader(104),
		ErrASFailedGetAtlasSecret(105),
		ErrASFailedAtlasEncrypt(106),
		ErrASTairDataNotExists(107),
		ErrASInvalidBean(108),
		ErrASFailedInitTairManager(109),
		ErrASFailedReadLocalBackup(110),
		ErrUnsupportAlgorithm(111),
		ErrASUnknown(199), 		//错误无法归类的一般性错误
		
		ErrUAInvalidParam(200),
		ErrUAFailedDebase64(201),
		ErrUAFailedDecompress(202),
		ErrUAFailedDecrypt(203), 
		ErrUAFailedAnalysisJson(204);
		
		private int mValue;
 
		private ErrorCode(int value) {
			mValue = value;
		}
 
		public int getValue() {
			return mValue;
		}
	}
	
	private ErrorCode errorCode;

	public WsgException(ErrorCode errorCode){
		super();
		this.errorCode = errorCode;
	}
	
	public WsgException(String message, ErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public WsgException(Throwable cause, ErrorCode errorCode) {
		super(cause);		
		this.errorCode = errorCode;
	}

	public WsgException(String message, Throwable cause, ErrorCode errorCode) {
		super(message, cause);		
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * The code is mutable, so a catcher can relabel an exception before rethrowing it.
	 */
	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	@Override
	public void printStackTrace(PrintStream err) {
		// The no-argument printStackTrace goes through the PrintStream overload with System.err,
		// so it prints this line too.
		err.println("ErrorCode = " + getErrorCode());
		super.printStackTrace(err);
	}
	
	@Override
	public void	printStackTrace(PrintWriter err) {
		err.println("ErrorCode = " + getErrorCode());
		super.printStackTrace(err);
	}	
	
	@Override
	public String toString() {
		// Omits the message, and because a stack trace's first line is toString, the message is
		// absent there as well.
		return "WsgException [errorCode=" + errorCode + "]";
	}
}

/*
 * Checked exception that carries an integer error code and its own message text, which getMessage
 * returns instead of the superclass message.
 */
package cn.com.WD;

/**
 * @brief SDK异常类定义
 * 
 *        SDK相关函数对于错误的处理,会抛出此异常对象
 * 
 */
public class WDException extends Exception {
	int errorCode = 0;
	String message = null;

	public WDException(int error, String text) {
		errorCode = error;
		message = text;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

};

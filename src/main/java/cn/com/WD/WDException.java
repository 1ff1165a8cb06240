package cn.com.WD;

/**
 * @brief SDK异常类定义
 * 
 *        SDK相关函数对于错误的处理,会抛出此异常对象
 * 
 */
public class WDException extends Exception {
	int g_error = 0;
	String g_strerr = null;

	public WDException(int error, String strerr) {
		g_error = error;
		g_strerr = strerr;
	}

	public int getErrorCode() {
		return g_error;
	}

	@Override
	public String getMessage() {
		return g_strerr;
	}

};

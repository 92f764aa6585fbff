package connPool.commons;

public class ErrCodeDef {

	// 连接池默认错误码定义
	public static int conErrCodeAPIParameter = -88009;
	
	/**
	 * Always returns the same text, whatever the code.
	 */
	public static String getErrMsg(int errCode) {
		return "not found error message!";
	}
}

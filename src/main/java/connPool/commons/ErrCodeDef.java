package connPool.commons;

public class ErrCodeDef {

	// 连接池默认错误码定义
	public static int conErrCodeAPIParameter = -88009;
	
	/**
	 * Returns the message of a code defined here, else "not found error message!".
	 */
	public static String getErrMsg(int errCode) {
		if (errCode == conErrCodeAPIParameter) {
			return "API parameter error!";
		}
		return "not found error message!";
	}
}

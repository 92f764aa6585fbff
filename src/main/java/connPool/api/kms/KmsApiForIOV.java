package connPool.api.kms;

import com.alibaba.fastjson.JSONObject;

import connPool.commons.ErrCodeDef;
import connPool.commons.StrFunGrp;
import connPool.http.HttpUtil;
import connPool.jni.jniAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmsApiForIOV {

	private static Logger logger = LoggerFactory.getLogger(KmsApiForIOV.class);
	
	/**
	 * Sent as the BUSIID form value by every request method except F_FOTA_signFileByServerVK,
	 * which sends its projectId argument instead.
	 */
	private String appID;
	/**
	 * Together with port, this is the only address used to build request URLs; with the array
	 * constructor it holds element 0 of the given array.
	 */
	private String ip;
	private int port;
	private int connTimeOut;
	private int hsmMsgLen;
	private int connNum = 10;
	private int connType = 1;
	
	private String[] ipArray;
	private int[] portArray;
	private int[] hsmMsgLenArray;	
	
	/**
	 * Initialised before either constructor body runs, so every instance creates its own jniAPI,
	 * even one only used for HTTP calls. The library location comes from the system property
	 * connPool.jni.dllFile, and the literal default applies only when that property is unset.
	 */
	jniAPI jni = new jniAPI(System.getProperty("connPool.jni.dllFile", "F:\\工作\\D 示例客户\\vs_demo\\jni\\vs_jni_dll\\X64\\Release\\vs_jni_dll.dll"));
	
	public KmsApiForIOV(String ip, int port, int connTimeOut, int hsmMsgLen, int connNum, int connType,
			String appID) {
		// Single-endpoint form: ipArray, portArray and hsmMsgLenArray stay null.
		this.ip = ip;
		this.port = port;
		this.connTimeOut = connTimeOut;
		this.hsmMsgLen = hsmMsgLen;
		this.connNum = connNum;
		this.connType = connType;
		this.appID = appID;
	}
	
	public KmsApiForIOV(String[] ip, int[] port, int connTimeOut, int[] hsmMsgLen, int connNum, int connType,
			String appID) {
		// The arrays are kept as given, but only index 0 of ip and port feeds the URL fields. An
		// empty array throws ArrayIndexOutOfBoundsException here, and hsmMsgLen stays 0 because
		// only the array form is stored.
		this.ipArray = ip;
		this.portArray = port;
		this.ip = ip[0];
		this.port = port[0];
		this.connTimeOut = connTimeOut;
		this.hsmMsgLenArray = hsmMsgLen;
		this.connNum = connNum;
		this.connType = connType;
		this.appID = appID;
	}
	
	/**
	 * 车机发起：使用会话密钥进行加密数据并生成MAC
	 * @param sn 车机sn
	 * @param plainText 期望加密的明文16进制字符串
	 */	
	public KmsApiResultForIOV F_KMS_EncryptThenGenMACBySK(String sn, String plainText) throws Exception {
		// A result object is always returned: bad arguments give conErrCodeAPIParameter and a
		// message rather than an exception. Exceptions from the HTTP call or from parsing the
		// reply still propagate, because of the throws clause.
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (plainText == null) {
			logger.error("plainText == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [plainText] is null.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1002").toString();
		StringBuffer reqStr = new StringBuffer();
		// Body layout is BUSIID=<appID>&sn=<sn>&plainText=<plainText>& with a trailing ampersand,
		// and the values are appended exactly as passed, so plainText goes out in the same string
		// form the caller supplied.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&plainText=").append(plainText).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		// Success needs both ERRCODE "0" and ERRMSG "SUCCESS". A reply of ERRCODE "0" with ERRMSG
		// "OK" falls to the else branch, which stores errCode 0 and message "OK".
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
			//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			// The server's cipherText field is stored through setCipherTextAndMAC, the same slot
			// the local JNI branch of F_TSP_EncryptDataBySessionKey fills.
			result.setCipherTextAndMAC(jsonObject.getString("cipherText"));
		} else {
			//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	
	/**
	 * 车机发起：使用会话密钥进行验证MAC并进行解密数据 
	 * @param sn 车机sn
	 * @param cipherText 期望解密的密文16进制字符串
	 */	
	public KmsApiResultForIOV F_KMS_VerifyMACThenDecryptBySK(String sn, String cipherText) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (cipherText == null) {
			logger.error("cipherText == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherText] is null.");		
			return result;
		}
		// Mirror of F_KMS_EncryptThenGenMACBySK on the auth/1003 endpoint. cipherText is sent as
		// the string passed in, and on success the plainText reply field is stored.
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1003").toString();
		StringBuffer reqStr = new StringBuffer();
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&cipherText=").append(cipherText).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
			//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			result.setPlainText(jsonObject.getString("plainText"));
		} else {
			//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	

	/**
	 * 使用后台会话密钥进行加密
	 * @param sn 车机sn
	 * @param plainText 期望加密的明文
	 */
	public KmsApiResultForIOV F_KMS_EncryptData(String sn, byte[] plainText) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (plainText == null) {
			logger.error("plainText == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [plainText] is null.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1004").toString();
		StringBuffer reqStr = new StringBuffer();
		// Unlike the String-taking auth/1002 method, this one takes raw bytes and converts them
		// with bcdhex_to_aschex before appending them as plainText.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&plainText=").append(StrFunGrp.bcdhex_to_aschex(plainText)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			// The auth/1004 reply goes into the cipherText slot, not cipherTextAndMAC, so callers
			// must read the matching getter.
			result.setCipherText(jsonObject.getString("cipherText"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	
	/**
	 * 使用后台会话密钥进行解密
	 * @param sn 车机sn
	 * @param cipherText 期望解密的密文
	 */
	public KmsApiResultForIOV F_KMS_DecryptData(String sn, byte[] cipherText) throws Exception {					
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (cipherText == null) {
			logger.error("cipherText == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherText] is null.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1005").toString();
		StringBuffer reqStr = new StringBuffer();
		// Byte input is converted the same way as in F_KMS_EncryptData; the auth/1005 reply's
		// plainText field becomes the result payload.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&cipherText=").append(StrFunGrp.bcdhex_to_aschex(cipherText)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			result.setPlainText(jsonObject.getString("plainText"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * 终端发起：车机发起注册，通过数据交互，生成证书
	 * @param regData 证书注册消息
	 */
	public KmsApiResultForIOV F_PC2SOC_RegDevice(byte[] regData) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		// The two registration methods run no argument checks and send no sn; the body holds only
		// BUSIID and the converted regData.
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/key/1001").toString();
		StringBuffer reqStr = new StringBuffer();
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&regData=").append(StrFunGrp.bcdhex_to_aschex(regData)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			// On success only certData is copied from the reply; every other result field is left
			// unset.
			result.setCertData(jsonObject.getString("certData"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * 终端发起：车机发起注册返回，通过数据交互，进行密钥确认
	 * @param confirmResult 返回确认码
	 */
	public KmsApiResultForIOV F_PC2SOC_RegDeviceConfirm(byte[] confirmResult) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/key/1002").toString();
		StringBuffer reqStr = new StringBuffer();
		// The confirmation body carries just BUSIID and the converted confirmResult.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&confirmResult=").append(StrFunGrp.bcdhex_to_aschex(confirmResult)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			// Success carries no payload, so callers rely on errCode 0 alone.
			result.setErrMsg("SUCCESS");
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * 终端发起：车机发起身份验证申请并申请会话密钥
	 * @param sn 车机sn
	 * @param sdkAuthData 期望提供身份验证信息
	 * @param signData 期望校验数据完整性的签名信息
	 */
	public KmsApiResultForIOV F_KMS_ApplySessionKey(String sn, byte[] sdkAuthData, byte[] signData) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (sdkAuthData == null) {
			logger.error("sdkAuthData == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sdkAuthData] is null.");		
			return result;
		}
		if (signData == null) {
			logger.error("signData == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [signData] is null.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1001").toString();
		StringBuffer reqStr = new StringBuffer();
		// Both byte arrays are converted separately and sent as sdkAuthData and signData, in that
		// order, after sn.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&sdkAuthData=").append(StrFunGrp.bcdhex_to_aschex(sdkAuthData)).append("&signData=").append(StrFunGrp.bcdhex_to_aschex(signData)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			// A successful reply fills two result fields, serverAuthData and skData; skData is the
			// kind of value the TSP methods below take as their skData argument.
			result.setServerAuthData(jsonObject.getString("serverAuthData"));
			result.setSkData(jsonObject.getString("skData"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * 车机发起：验证传入的指纹签名（证书公钥验签）
	 * @param sn 车机sn
	 * @param dataToSign 期望签名验签的明文（指纹）
	 * @param sign 期望签名验签的签名
	 */
	public KmsApiResultForIOV F_KMS_VerifySignByCertPK(String sn, byte[] dataToSign, byte[] sign) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (dataToSign == null) {
			logger.error("dataToSign == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [dataToSign] is null.");		
			return result;
		}
		if (sign == null) {
			logger.error("sign == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sign] is null.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1007").toString();
		StringBuffer reqStr = new StringBuffer();
		// Verification sends both the converted data and the converted signature. Success only
		// sets errCode 0 and "SUCCESS", so a failed verification shows up as a non-zero ERRCODE
		// from the server.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&dataToSign=").append(StrFunGrp.bcdhex_to_aschex(dataToSign)).append("&sign=").append(StrFunGrp.bcdhex_to_aschex(sign)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * 车机发起：对传入的指纹生成签名（使用证书私钥）
	 * @param sn 车机sn
	 * @param dataToSign 期望生成签名的明文（指纹）
	 */
	public KmsApiResultForIOV F_KMS_GenSignByCertVK(String sn, byte[] dataToSign) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (dataToSign == null) {
			logger.error("dataToSign == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [dataToSign] is null.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1006").toString();
		StringBuffer reqStr = new StringBuffer();
		// Signing sends only the converted dataToSign; the reply's sign field becomes the result
		// payload.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&dataToSign=").append(StrFunGrp.bcdhex_to_aschex(dataToSign)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			result.setSign(jsonObject.getString("sign"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * TSP发起：使用客户端会话密钥进行加密
	 * @param sn 车机sn
	 * @param skData 会话密钥（16进制字符串）
	 * @param plainText 期望加密的明文
	 */
	public KmsApiResultForIOV F_TSP_EncryptDataBySessionKey(String sn, String skData, byte[] plainText) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		// These null checks return the parameter error without logging, unlike the other methods.
		if (sn == null) {
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (skData == null) {
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [skData] is null.");		
			return result;
		}
		if (plainText == null) {
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [plainText] is null.");		
			return result;
		}
		// Conversion happens before the branch, so the local JNI call and the delegated HTTP call
		// both receive the same string.
		String strPlainText = StrFunGrp.bcdhex_to_aschex(plainText);
		// 会话密钥以"0"开头时在本地通过JNI加密，出错时返回"ERROR=错误码"
		if (skData.substring(0, 1).equals("0")) {
			String cipherText = jni.F_JNI_desayAesEncryptWithMAC(skData, strPlainText);
			int errCode = 0;
			// The JNI routine reports failure in its return string. For "ERROR=1234", substring(6)
			// skips the six characters of "ERROR=" and parses 1234, and the whole string becomes
			// the message.
			if (cipherText.contains("ERROR=")) {
				errCode = Integer.parseInt(cipherText.substring(6));
				result.setErrCode(errCode);
				result.setErrMsg(cipherText);
			} else {
				// The local result lands in the same cipherTextAndMAC slot the server path fills,
				// so callers read one field whichever route ran.
				result.setCipherTextAndMAC(cipherText);
				result.setErrCode(errCode);
				result.setErrMsg("SUCCESS");
			}
			
		} else {
//			交由后台加密并生成MAC
			return F_KMS_EncryptThenGenMACBySK(sn, strPlainText);
		}
		return result;
	}
	
	/**
	 * TSP发起：使用客户端会话密钥进行解密
	 * @param sn 车机sn
	 * @param skData 会话密钥（16进制字符串）
	 * @param cipherTextAndMAC 期望解密的密文
	 */
	public KmsApiResultForIOV F_TSP_DecryptDataBySessionKey(String sn, String skData, byte[] cipherTextAndMAC) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (skData == null) {
			logger.error("skData == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [skData] is null.");		
			return result;
		}
		if (cipherTextAndMAC == null) {
			logger.error("cipherTextAndMAC == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherTextAndMAC] is null.");		
			return result;
		}
		// The combined ciphertext-and-MAC bytes become one string, used unchanged by either route.
		String cipherMAC = StrFunGrp.bcdhex_to_aschex(cipherTextAndMAC);
		// 会话密钥以"0"开头时在本地通过JNI解密，出错时返回"ERROR=错误码"
		if (skData.substring(0, 1).equals("0")) {
			String plainText = jni.F_JNI_desayAesDecryptWithMAC(skData, cipherMAC);
			int errCode = 0;
			if (plainText.contains("ERROR=")) {
				// The error format is the same as on encryption: "ERROR=5" gives errCode 5 with
				// the full string as the message.
				errCode = Integer.parseInt(plainText.substring(6));
				result.setErrCode(errCode);
				result.setErrMsg(plainText);
			} else {
				result.setPlainText(plainText);
				result.setErrCode(errCode);
				result.setErrMsg("SUCCESS");
			}
			
		} else {
//			交由后台验证MAC并解密
			return F_KMS_VerifyMACThenDecryptBySK(sn, cipherMAC);
		}
		return result;
	}
	
	/**
	 * FOTA：服务端对传入的文件进行签名（使用服务端私钥）
	 * @param projectId 项目代号
	 * @param fileToSign 期望签名的文件
	 */
	public KmsApiResultForIOV F_FOTA_signFileByServerVK(String projectId, String fileToSign) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		// The JNI step runs first on the file reference, with no null check on either argument. If
		// its output contains "ERROR=", no HTTP request is made.
		String dataToSign = jni.F_JNI_desayFileDataToSign(fileToSign);
		int errCode = 0;
		if (dataToSign.contains("ERROR=")) {
			errCode = Integer.parseInt(dataToSign.substring(6));
			result.setErrCode(errCode);
			result.setErrMsg(dataToSign);
		} else {
			String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/file/1001").toString();
			StringBuffer reqStr = new StringBuffer();
			// BUSIID takes projectId here, and the JNI output is appended as is, without
			// bcdhex_to_aschex.
			reqStr.append(new StringBuilder("BUSIID=").append(projectId).append("&dataToSign=").append(dataToSign).append("&").toString());
			JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
			if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
				result.setErrCode(errCode);
				result.setErrMsg("SUCCESS");
				result.setSign(jsonObject.getString("sign"));
			} else {
//				错误返回
				result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
				result.setErrMsg(jsonObject.getString("ERRMSG"));
			}
		}
		return result;
	}
	
	/**
	 * FOTA：使用会话密钥进行加密
	 * @param sn 车机sn
	 * @param plainText 期望加密的明文
	 */
	public KmsApiResultForIOV F_FOTA_EncryptDataBySessionKey(String sn, byte[] plainText) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (plainText == null) {
			logger.error("plainText == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [plainText] is null.");		
			return result;
		}
		// Goes straight to the file/1002 endpoint, with no local JNI route and no skData argument.
		String strPlainText = StrFunGrp.bcdhex_to_aschex(plainText);
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/file/1002").toString();
		StringBuffer reqStr = new StringBuffer();
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&plainText=").append(strPlainText).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			// The reply's cipherText field is stored as cipherTextAndMAC, matching the auth/1002
			// method, so both encryption routes fill one slot.
			result.setCipherTextAndMAC(jsonObject.getString("cipherText"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * FOTA：使用会话密钥进行解密
	 * @param sn 车机sn
	 * @param cipherTextAndMAC 期望解密的密文
	 */
	public KmsApiResultForIOV F_FOTA_DecryptDataBySessionKey(String sn, byte[] cipherTextAndMAC) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (cipherTextAndMAC == null) {
			logger.error("cipherTextAndMAC == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherTextAndMAC] is null.");		
			return result;
		}
		String cipherMAC = StrFunGrp.bcdhex_to_aschex(cipherTextAndMAC);
		// File/1003 receives the converted bytes as cipherText, and a successful reply's plainText
		// becomes the payload.
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/file/1003").toString();
		StringBuffer reqStr = new StringBuffer();
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&cipherText=").append(cipherMAC).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			result.setPlainText(jsonObject.getString("plainText"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * TSP：验证签名并解密
	 * @param sn 车机sn
	 * @param cipherByPK PK加密的数据
	 * @param sign 验证签名
	 */
	public KmsApiResultForIOV F_TSP_VerifyThenDecrypt(String sn, byte[] cipherByPK, byte[] sign) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (cipherByPK == null) {
			logger.error("cipherByPK == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherByPK] is null.");		
			return result;
		}
		if (sign == null) {
			logger.error("sign == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sign] is null.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1008").toString();
		StringBuffer reqStr = new StringBuffer();
		// Three values follow BUSIID: sn, the converted cipherByPK and the converted sign, each
		// followed by an ampersand.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&cipherByPK=").append(StrFunGrp.bcdhex_to_aschex(cipherByPK)).append("&sign=").append(StrFunGrp.bcdhex_to_aschex(sign)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setPlainText(jsonObject.getString("plainText"));
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	/**
	 * TSP：二维码验签并解密
	 * @param sn 车机sn
	 * @param cipherText 待验签解密的信息
	 */
	public KmsApiResultForIOV F_TSP_VerifyQrcode(String sn, byte[] cipherText) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		if (sn == null) {
			logger.error("sn == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [sn] is null.");		
			return result;
		}
		if (cipherText == null) {
			logger.error("cipherText == null");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherText] is null.");		
			return result;
		}
		// Lengths must be at least 24 bytes and exceed 8 by a multiple of 16. 24 and 40 pass,
		// while 32 fails the second test because (32 - 8) % 16 is 8.
		if (cipherText.length < 24) {
			logger.error("cipherText.length < 24");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherText] length < 24.");		
			return result;
		}
		// Runs only after the minimum-length check, so (length - 8) here is always 16 or more.
		if ((cipherText.length - 8) % 16 != 0) {
			logger.error("cipherText.length) % 16 != 0");
			result.setErrCode(ErrCodeDef.conErrCodeAPIParameter);
			result.setErrMsg("Parameter [cipherText] length % 16 != 0.");		
			return result;
		}
		String url = new StringBuilder("http://").append(ip).append(":").append(port).append("/kms/desay/auth/1009").toString();
		StringBuffer reqStr = new StringBuffer();
		// Validated bytes are converted and sent as cipherText to auth/1009, and a successful
		// reply's plainText becomes the result.
		reqStr.append(new StringBuilder("BUSIID=").append(appID).append("&sn=").append(sn).append("&cipherText=").append(StrFunGrp.bcdhex_to_aschex(cipherText)).append("&").toString());
		JSONObject jsonObject = HttpUtil.httpRequest(url, "POST", reqStr.toString());
		if (jsonObject.getString("ERRCODE").equals("0") && jsonObject.getString("ERRMSG").equals("SUCCESS")) {
//				正确返回
			result.setErrCode(0);
			result.setErrMsg("SUCCESS");
			result.setPlainText(jsonObject.getString("plainText"));
		} else {
//				错误返回
			result.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").toString()));
			result.setErrMsg(jsonObject.getString("ERRMSG"));
		}
		return result;
	}
	
	
	
	/**
	 * 统一记录日志，直接返回日志写入成功
	 * @param logMsg 需要记录的日志
	 */
	public KmsApiResultForIOV F_ApiLog(String logMsg) throws Exception {
		KmsApiResultForIOV result = new KmsApiResultForIOV();
		// Prints "[ip][port] = [logMsg]" to standard output, with no HTTP call and no logger.
		System.out.println(new StringBuilder("[").append(ip).append("][").append(port).append("] = [").append(logMsg).append("]").toString());
		// Always reports errCode 0 and leaves errMsg unset, whatever logMsg holds.
		result.setErrCode(0);
		return result;
	}

}

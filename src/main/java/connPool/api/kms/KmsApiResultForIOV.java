package connPool.api.kms;

import connPool.commons.StrFunGrp;

/**
 * Result holder for KMS API calls; hex-string inputs are converted by StrFunGrp.aschex_to_bcdhex
 * into byte[] fields, other values are kept as strings.
 */
public class KmsApiResultForIOV {
	// 定义成员变量
	private int errCode;					// 错误代码
	private String errMsg;					// 错误信息
	private byte[] cipherText;				// AES加密后的密文
	private byte[] plainText;				// AES解密后的明文
	private String MAC;						// 消息摘要(十六进制字符串)
	private String keyByPK;					// 用PK加密的Key(十六进制字符串)
	private String keyByZMK;				// 用ZMK加密的Key(十六进制字符串)	
	private String keyByLMK;				// 用LMK加密的Key(十六进制字符串)	
	private String checkValue;				// 校验值(十六进制字符串格式)
	private String randData;				// 随机数	
	private byte[] sign;					// 签名
	private byte[] serverAuthData;			// 服务器验证数据
	
	private byte[] keystore;				// 客户端密钥库
	private String keystorePasswd;			// 客户端密钥库密码
	private byte[] truststore;				// 服务器端密钥库
	private String truststorePasswd;		// 服务器端密钥库密码
	private String skData;					// 会话密钥
	
	private byte[] cipherTextAndMAC;		// 带MAC的密文
	private byte[] certData;				// 证书
	private String sn;						//注册码
    private String vin;     //VIN
	
	
	/*
	 * @Title: 设置错误信息
	 * @Description
	 * @param msg
	 * @return
	 */
	public void setErrMsg(String msg){
		// A null message is ignored, so the previous errMsg stays in place rather than being
		// cleared.
		if(msg != null){
			errMsg = new String(msg);
		}
	}
	
	/*
	 * @Title: 获取错误信息  
	 * @Description
	 * @return
	 */
	public String getErrMsg(){
		return errMsg;
	}
	/*
	 * @Title: 设置返回错误码
	 * @Description
	 * @param errcode
	 * @return
	 */
	public void setErrCode(int errcode){
		// No range check; callers in this code treat any negative value as a failed call.
		errCode = errcode;
	}
	/*
	 * @Title: 获取返回错误码
	 * @Description
	 * @return
	 */
	public int getErrCode(){
		return errCode;
	}
	/*
	 * @Title: 设置密文数据(二进制格式)
	 * @Description
	 * @param cipherText
	 * @return
	 */
	public void setCipherText(String cipherText){
		// Null leaves the previous cipherText unchanged; otherwise the hex text is stored as
		// bytes, two hex characters per byte.
		if(cipherText != null){
			this.cipherText = StrFunGrp.aschex_to_bcdhex(cipherText);
		}
	}
	/*
	 * @Title: 获取密文数据(二进制格式)
	 * @Description
	 * @return
	 */
	public byte[] getCipherText(){
		return cipherText;
	}
	/*
	 * @Title: 设置解密后的明文数据
	 * @Description
	 * @param plainText
	 * @return
	 */
	public void setPlainText(String plainText){
		// Same null handling as setCipherText: null keeps the old plainText.
		if(plainText != null){
			this.plainText = StrFunGrp.aschex_to_bcdhex(plainText);
		}
	}
	/*
	 * @Title: 获取解密后的明文数据
	 * @Description
	 * @return
	 */
	public byte[] getPlainText(){
		return plainText;
	}
	/*
	 * @Title: 设置消息摘要(十六进制字符串格式)
	 * @Description
	 * @param MAC
	 * @return
	 */
	public void setMAC(String MAC){
		// Stored as the hex string itself, not converted to bytes like cipherText.
		if(MAC != null){
			this.MAC = new String(MAC);
		}
	}
	/*
	 * @Title: 获取消息摘要(十六进制字符串格式) 
	 * @Description
	 * @return
	 */
	public String getMAC(){
		return MAC;
	}
	/*
	 * @Title: 设置密钥（用PK加密过的密钥）
	 * @Description
	 * @param keyByPK
	 * @return
	 */
	public void setKeyByPK(String keyByPK){
		if(keyByPK != null){
			this.keyByPK = new String(keyByPK);
		}
	}
	/*
	 * @Title: 获取密钥（用PK加密过的密钥）
	 * @Description
	 * @return
	 */
	public String getKeyByPK(){
		return keyByPK;
	}
	/*
	 * @Title: 设置密钥（用ZMK加密过的密钥）
	 * @Description
	 * @param keyByZMK
	 * @return
	 */
	public void setKeyByZMK(String keyByZMK){
		if(keyByZMK != null){
			this.keyByZMK = new String(keyByZMK);
		}
	}
	/*
	 * @Title: 获取密钥（用ZMK加密过的密钥）
	 * @Description
	 * @return
	 */
	public String getKeyByZMK(){
		return keyByZMK;
	}
	/*
	 * @Title: 设置密钥（用LMK加密过的密钥）
	 * @Description
	 * @param keyByLMK
	 * @return
	 */
	public void setKeyByLMK(String keyByLMK){
		if(keyByLMK != null){
			this.keyByLMK = new String(keyByLMK);
		}
	}
	/*
	 * @Title: 获取密钥（用LMK加密过的密钥）
	 * @Description
	 * @return
	 */
	public String getKeyByLMK(){
		return keyByLMK;
	}
	/*
	 * @Title: 设置校验值
	 * @Description
	 * @param checkValue
	 * @return
	 */
	public void setCheckValue(String checkValue){
		if(checkValue != null){
			this.checkValue = new String(checkValue);
		}
	}
	/*
	 * @Title: 获取校验值
	 * @Description
	 * @return
	 */
	public String getCheckValue(){
		return checkValue;
	}
	/*
	 * @Title: 设置随机数
	 * @Description
	 * @param randData
	 * @return
	 */
	public void setRandData(String randData){
		// Unlike the setters above, there is no null check here, so a null argument throws
		// NullPointerException.
		this.randData = new String(randData);
	}
	/*
	 * @Title: 获取随机数
	 * @Description
	 * @return
	 */
	public String getRandData(){
		return randData;
	}
	/*
	 * @Title: 设置签名数据（二进制格式）
	 * @Description
	 * @param sign
	 * @return
	 */
	public void setSign(String sign){
		if(sign != null){
			this.sign = StrFunGrp.aschex_to_bcdhex(sign);
		}
	}
	/*
	 * @Title: 获取签名数据（二进制格式）
	 * @Description
	 * @return
	 */
	public byte[] getSign(){
		return sign;
	}
	/*
	 * @Title: 设置服务器验证数据
	 * @Description
	 * @param serverAuthData
	 * @return
	 */
	public void setServerAuthData(String serverAuthData){
		// No null check; what happens on null depends on StrFunGrp.aschex_to_bcdhex.
		this.serverAuthData = StrFunGrp.aschex_to_bcdhex(serverAuthData);
	}
	/*
	 * @Title: 获取服务器验证数据
	 * @Description
	 * @return
	 */
	public byte[] getServerAuthData(){
		return serverAuthData;
	}
	/*
	 * @Title: 设置客户端密钥库
	 * @Description
	 * @param keystore
	 * @return
	 */
	public void setKeystore(String keystore){
		// Keystore content arrives as hex text and is held as raw bytes; the password is kept
		// separately as a string.
		this.keystore = StrFunGrp.aschex_to_bcdhex(keystore);
	}
	/*
	 * @Title: 获取客户端密钥库
	 * @Description
	 * @return
	 */
	public byte[] getKeystore(){
		return keystore;
	}
	/*
	 * @Title: 设置客户端密钥库密码
	 * @Description
	 * @param keystorePasswd
	 * @return
	 */
	public void setKeystorePasswd(String keystorePasswd){
		// No null check, so a null password throws NullPointerException.
		this.keystorePasswd = new String(keystorePasswd);
	}
	/*
	 * @Title: 获取客户端密钥库密码
	 * @Description
	 * @return
	 */
	public String getKeystorePasswd(){
		return keystorePasswd;
	}
	/*
	 * @Title: 设置服务器密钥库
	 * @Description
	 * @param truststore
	 * @return
	 */
	public void setTruststore(String truststore){
		this.truststore = StrFunGrp.aschex_to_bcdhex(truststore);
	}
	/*
	 * @Title: 获取服务器密钥库
	 * @Description
	 * @return
	 */
	public byte[] getTruststore(){
		return truststore;
	}
	/*
	 * @Title: 设置服务器密钥库密码
	 * @Description
	 * @param truststorePasswd
	 * @return
	 */
	public void setTruststorePasswd(String truststorePasswd){
		this.truststorePasswd = new String(truststorePasswd);
	}
	/*
	 * @Title: 获取服务器密钥库密码
	 * @Description
	 * @return
	 */
	public String getTruststorePasswd(){
		return truststorePasswd;
	}
	/*
	 * @Title: 设置会话密钥
	 * @Description
	 * @param skData
	 * @return
	 */
	public void setSkData(String skData){
		// No null check; a null session key throws NullPointerException.
		this.skData = new String(skData);
	}
	/*
	 * @Title: 获取会话密钥
	 * @Description
	 * @return
	 */
	public String getSkData(){
		return skData;
	}
	/*
	 * @Title: 设置带MAC的密文
	 * @Description
	 * @param cipherTextAndMAC
	 * @return
	 */
	public void setCipherTextAndMAC(String cipherTextAndMAC){
		// Holds ciphertext and MAC together in one byte array; they are not split here.
		this.cipherTextAndMAC = StrFunGrp.aschex_to_bcdhex(cipherTextAndMAC);
	}
	/*
	 * @Title: 获取带MAC的密文
	 * @Description
	 * @return
	 */
	public byte[] getCipherTextAndMAC(){
		return cipherTextAndMAC;
	}
    /*
    * @Title: 设置证书数据
    * @Description
    * @param certData
    * @return
    */
    public void setCertData(String certData) {
        this.certData = StrFunGrp.aschex_to_bcdhex(certData);
    }
    /*
     * @Title: 获取证书数据
     * @Description
     * @return
     */
    public byte[] getCertData() {
        return certData;
    }
    /*
     * @Title: 设置注册码
     * @Description
     * @param sn
     * @return
     */
    public void setSn(String sn) {
        // Null leaves the previous registration code unchanged.
        if(sn != null){
            this.sn = new String(sn);
        }
    }
    /*
     * @Title: 获取注册码
     * @Description
     * @return
     */
    public String getSn() {
        return sn;
    }
	
    /*
     * @Title: 设置VIN
     * @Description
     * @param vin
     * @return
     */
    public void setVin(String vin) {
        // Null leaves the previous VIN unchanged.
        if(vin != null){
            this.vin = new String(vin);
        }
    }
    /*
     * @Title: 获取VIN
     * @Description
     * @return
     */
    public String getVin() {
        return vin;
    }
}

/*
 * Native bridge for AES key generation, encryption and decryption with MAC, ZMK-to-LMK key
 * translation and data signing, all passing strings. The library must be loaded by the constructor
 * before any native method is called; on Windows it loads the given file path, elsewhere it loads
 * "dsxwFunGrp" from java.library.path.
 */
package connPool.jni;

public class jniAPI {
	private static String dllFile = "";

	public jniAPI(String dllFile) {
		jniAPI.dllFile = dllFile;
		if (System.getProperty("os.name").toLowerCase().substring(0, 3).equals("win")) {
			System.load(dllFile);
		} else {
			System.loadLibrary("dsxwFunGrp");
		}
	}
	
	public native String F_JNI_genAesKeyByPK(int pkIdx);
	
	public native String F_JNI_aesEncryptWithMAC(String key, int keyType, String data, String mod);
	public native String F_JNI_aesDecryptWithMAC(String key, int keyType, String data, String mod);
	
	public native String F_JNI_transAesKeyFromZMK2LMK(String aesKeyByZMK, String user);
	
	public native String F_JNI_desayAesEncryptWithMAC(String algorithm, String data);
	public native String F_JNI_desayAesDecryptWithMAC(String algorithm, String data);
    public native String F_JNI_desayFileDataToSign(String data);
}

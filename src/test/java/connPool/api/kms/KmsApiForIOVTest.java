/*
 * Runs each KmsApiForIOV call against an in-process KmsServer and checks the error codes, messages
 * and data that come back. Class setup registers one SN, keeps its certificate bytes and applies
 * once for a session key, so the tests can rely on the server holding a certificate key pair and a
 * session key for SN. The helper ok asserts a zero error code, failing with the returned message,
 * and hands the result on. captureOut swaps System.out so that what a call prints can be checked.
 */
package connPool.api.kms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

import connPool.commons.ErrCodeDef;
import connPool.commons.StrFunGrp;
import kms.KmsServer;

/**
 * Each job of KmsApiForIOV against the KMS server stand-in (stubs/kms), with the native stand-in
 * (stubs/jni) loaded from java.library.path.
 */
public class KmsApiForIOVTest {
	private static final String SN = "CG001821000007";
	/**
	 * This is 33 bytes, which PKCS#7 pads to three 16-byte blocks; the 48-byte length checks below
	 * rely on that.
	 */
	private static final byte[] PLAIN = "vehicle data, more than one block".getBytes(StandardCharsets.UTF_8);
	private static final byte[] SDK_AUTH_DATA = "client hello".getBytes(StandardCharsets.UTF_8);
	private static KmsServer server;
	private static KmsApiForIOV kms;
	private static byte[] certData;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 makes the server bind any free local port, and getPort then reports the port it
		// chose.
		server = new KmsServer(0);
		kms = new KmsApiForIOV("127.0.0.1", server.getPort(), 5, 0, 50, 1, "TEST");
		// Registration must come first: it creates SN's certificate key pair on the server, and
		// the sign, verify and session calls for SN depend on it. certData is kept for the confirm
		// and RSA tests.
		certData = ok(kms.F_PC2SOC_RegDevice(SN.getBytes(StandardCharsets.US_ASCII))).getCertData();
		// Any test that uses SN's session key without applying for one itself depends on this
		// call.
		applySessionKey();
	}

	private static KmsApiResultForIOV ok(KmsApiResultForIOV result) {
		// Passing the message as the assertion text makes a failure show the server's error text.
		assertEquals(result.getErrMsg(), 0, result.getErrCode());
		return result;
	}

	private static KmsApiResultForIOV applySessionKey() throws Exception {
		// The apply request must carry a signature over the same auth data. Each successful apply
		// replaces the session key the server holds for SN, so later calls run under the newest
		// key.
		byte[] signData = ok(kms.F_KMS_GenSignByCertVK(SN, SDK_AUTH_DATA)).getSign();
		return ok(kms.F_KMS_ApplySessionKey(SN, SDK_AUTH_DATA, signData));
	}

	private static String captureOut(Runnable action) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			// Restoring in finally keeps a failing action from leaving the other tests printing
			// into this buffer.
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void registersAndConfirmsDevice() throws Exception {
		// The confirm value is the SHA-256 digest of the issued certificate bytes, so it matches
		// what the server recorded at registration.
		ok(kms.F_PC2SOC_RegDeviceConfirm(MessageDigest.getInstance("SHA-256").digest(certData)));
		// A 32-byte value that matches no issued certificate must be refused with a negative code.
		assertTrue(kms.F_PC2SOC_RegDeviceConfirm(new byte[32]).getErrCode() < 0);
	}

	@Test
	public void signsAndVerifiesWithCertificateKey() throws Exception {
		byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(PLAIN);
		byte[] sign = ok(kms.F_KMS_GenSignByCertVK(SN, fingerprint)).getSign();
		ok(kms.F_KMS_VerifySignByCertPK(SN, fingerprint, sign));
		// Flipping one bit of the signed data must make the same signature fail verification.
		fingerprint[0] ^= 1;
		assertTrue(kms.F_KMS_VerifySignByCertPK(SN, fingerprint, sign).getErrCode() < 0);
	}

	@Test
	public void appliesForSessionKey() throws Exception {
		KmsApiResultForIOV result = applySessionKey();
		// 32 upper-case hex characters encode a 16-byte AES key.
		assertTrue(result.getSkData().matches("[0-9A-F]{32}"));
		// serverAuthData is the client auth data encrypted under the new key with a MAC appended,
		// so decrypting it with skData must give back the original bytes.
		byte[] plain = ok(kms.F_TSP_DecryptDataBySessionKey(SN, result.getSkData(), result.getServerAuthData())).getPlainText();
		assertArrayEquals(SDK_AUTH_DATA, plain);
	}

	@Test
	public void encryptsWithMacAndServerDecrypts() throws Exception {
		// The plain text is sent as hex, and the reply holds 48 bytes of ciphertext followed by an
		// 8-byte MAC.
		byte[] cipher = ok(kms.F_KMS_EncryptThenGenMACBySK(SN, StrFunGrp.bcdhex_to_aschex(PLAIN))).getCipherTextAndMAC();
		assertEquals(48 + 8, cipher.length);
		assertArrayEquals(PLAIN, ok(kms.F_KMS_VerifyMACThenDecryptBySK(SN, StrFunGrp.bcdhex_to_aschex(cipher))).getPlainText());
	}

	@Test
	public void backendEncryptsAndDecrypts() throws Exception {
		byte[] cipher = ok(kms.F_KMS_EncryptData(SN, PLAIN)).getCipherText();
		// Without a MAC, the ciphertext is just the three padded blocks.
		assertEquals(48, cipher.length);
		assertArrayEquals(PLAIN, ok(kms.F_KMS_DecryptData(SN, cipher)).getPlainText());
	}

	@Test
	public void tspSessionKeyPairOnBothBranches() throws Exception {
		String skData = applySessionKey().getSkData();
		// Each key's first hex digit is 0 with chance 1/16, so 1000 tries all miss only with
		// chance (15/16)^1000, about 1e-28.
		for (int i = 0; i < 1000 && !skData.startsWith("0"); i++) {
			skData = applySessionKey().getSkData();
		}
		assertTrue(skData.startsWith("0"));
		// A key starting with "0" goes through the native library, which shares the server's scheme.
		byte[] cipher = ok(kms.F_TSP_EncryptDataBySessionKey(SN, skData, PLAIN)).getCipherTextAndMAC();
		assertArrayEquals(PLAIN, ok(kms.F_KMS_VerifyMACThenDecryptBySK(SN, StrFunGrp.bcdhex_to_aschex(cipher))).getPlainText());
		// Any other key goes to the server, which uses the sn's own session key.
		cipher = ok(kms.F_TSP_EncryptDataBySessionKey(SN, "F" + skData.substring(1), PLAIN)).getCipherTextAndMAC();
		// The server encrypted under SN's current session key, which is skData, so both decrypting
		// with skData and decrypting with the altered key through the server must return PLAIN.
		assertArrayEquals(PLAIN, ok(kms.F_TSP_DecryptDataBySessionKey(SN, skData, cipher)).getPlainText());
		assertArrayEquals(PLAIN, ok(kms.F_TSP_DecryptDataBySessionKey(SN, "F" + skData.substring(1), cipher)).getPlainText());
	}

	@Test
	public void windowsLoadsNativeLibraryFromSetting() throws Exception {
		String osName = System.getProperty("os.name");
		// With os.name faked, the constructor takes its Windows branch and loads the library from
		// the connPool.jni.dllFile path. That path is the platform file name for dsxwFunGrp in
		// java.library.path.
		System.setProperty("os.name", "Windows 10");
		System.setProperty("connPool.jni.dllFile", new File(System.getProperty("java.library.path"), System.mapLibraryName("dsxwFunGrp")).getAbsolutePath());
		try {
			KmsApiForIOV windows = new KmsApiForIOV("127.0.0.1", server.getPort(), 5, 0, 50, 1, "TEST");
			// The key starts with 0, so the call goes through the library just loaded.
			ok(windows.F_TSP_EncryptDataBySessionKey(SN, "00112233445566778899AABBCCDDEEFF", PLAIN));
		} finally {
			// Both properties are reset in finally so that the other tests keep the real OS name
			// and the default loading.
			System.setProperty("os.name", osName);
			System.clearProperty("connPool.jni.dllFile");
		}
	}

	@Test
	public void verifiesThenDecrypts() throws Exception {
		// certData is the X.509 SubjectPublicKeyInfo encoding of SN's RSA public key, so it loads
		// straight into a PublicKey.
		PublicKey certKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(certData));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, certKey);
		// PKCS#1 v1.5 with a 2048-bit key takes up to 256 - 11 = 245 bytes, so the 33-byte PLAIN
		// fits in one block.
		byte[] cipherByPK = rsa.doFinal(PLAIN);
		// F_TSP_VerifyThenDecrypt needs the ciphertext signed with SN's certificate key; it checks
		// that signature and then returns the RSA-decrypted text.
		byte[] sign = ok(kms.F_KMS_GenSignByCertVK(SN, cipherByPK)).getSign();
		assertArrayEquals(PLAIN, ok(kms.F_TSP_VerifyThenDecrypt(SN, cipherByPK, sign)).getPlainText());
	}

	@Test
	public void verifiesQrcode() throws Exception {
		// A MAC-ed ciphertext under SN's current session key serves as a valid QR code for SN.
		byte[] qrcode = ok(kms.F_KMS_EncryptThenGenMACBySK(SN, StrFunGrp.bcdhex_to_aschex(PLAIN))).getCipherTextAndMAC();
		assertArrayEquals(PLAIN, ok(kms.F_TSP_VerifyQrcode(SN, qrcode)).getPlainText());
	}

	@Test
	public void signsFotaFileWithServerKey() throws Exception {
		File file = File.createTempFile("fota", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), PLAIN);
		byte[] sign = ok(kms.F_FOTA_signFileByServerVK("PROJECT", file.getPath())).getSign();
		// The signed data is the file's SHA-256 digest, not its contents, so the check verifies
		// SHA256withRSA over that digest with the server's public key.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(server.serverKey.getPublic());
		verifier.update(MessageDigest.getInstance("SHA-256").digest(PLAIN));
		assertTrue(verifier.verify(sign));
		// A path that does not exist must come back as a message starting ERROR= followed by a
		// negative code.
		String missing = kms.F_FOTA_signFileByServerVK("PROJECT", file.getPath() + ".missing").getErrMsg();
		assertTrue(missing, missing.startsWith("ERROR=-"));
	}

	@Test
	public void fotaEncryptsAndDecrypts() throws Exception {
		byte[] cipher = ok(kms.F_FOTA_EncryptDataBySessionKey(SN, PLAIN)).getCipherTextAndMAC();
		assertArrayEquals(PLAIN, ok(kms.F_FOTA_DecryptDataBySessionKey(SN, cipher)).getPlainText());
	}

	@Test
	public void logsWithServerAddress() {
		String out = captureOut(() -> {
			try {
				ok(kms.F_ApiLog("hello"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The expected line is the host and port in brackets, then the message; trim removes the
		// line ending.
		assertEquals("[127.0.0.1][" + server.getPort() + "] = [hello]", out.trim());
	}

	@Test
	public void arrayConstructorSendsToFirstServer() throws Exception {
		KmsApiForIOV pooled = new KmsApiForIOV(new String[] { "127.0.0.1", "127.0.0.2" }, new int[] { server.getPort(), 1 }, 5,
				new int[] { 0, 0 }, 50, 1, "TEST");
		// Ciphertext from the main client decrypts through the pooled one because both reach the
		// same server and the same SN session key.
		assertArrayEquals(PLAIN, ok(pooled.F_KMS_DecryptData(SN, ok(kms.F_KMS_EncryptData(SN, PLAIN)).getCipherText())).getPlainText());
	}

	@Test
	public void loadDriverRunsAgainstServer() throws Exception {
		// The driver is run through main with this server's address and port, and then again as a
		// Runnable whose output is captured. The 3 matches the loop count asserted below.
		KmsApiTestForIOV.main(new String[] { "127.0.0.1", String.valueOf(server.getPort()), "0", "3", "0" });
		String out = captureOut(new KmsApiTestForIOV());
		// The driver's built-in QR code is for an sn this server never registered: one error, then the timings.
		assertTrue(out, out.contains("F_TSP_VerifyQrcode]出错！！ ret = [" + KmsServer.ERR_UNKNOWN_SN + "]"));
		assertTrue(out, out.contains("循环次数:3"));
	}

	@Test
	public void nullParameterIsRefused() throws Exception {
		KmsApiResultForIOV result = kms.F_KMS_EncryptData(SN, null);
		// A null argument gives the API parameter code and a message naming the parameter; that
		// code has a message in ErrCodeDef, while -1 has none.
		assertEquals(ErrCodeDef.conErrCodeAPIParameter, result.getErrCode());
		assertEquals("Parameter [plainText] is null.", result.getErrMsg());
		assertNotEquals("not found error message!", ErrCodeDef.getErrMsg(result.getErrCode()));
		assertEquals("not found error message!", ErrCodeDef.getErrMsg(-1));
	}

	@Test
	public void qrcodeLengthIsChecked() throws Exception {
		// 23 fails the minimum length, while 25 passes it and fails the multiple-of-16 check, so
		// each gets its own message.
		assertEquals("Parameter [cipherText] length < 24.", kms.F_TSP_VerifyQrcode(SN, new byte[23]).getErrMsg());
		assertEquals("Parameter [cipherText] length % 16 != 0.", kms.F_TSP_VerifyQrcode(SN, new byte[25]).getErrMsg());
	}

	@Test
	public void tamperedMacIsRefused() throws Exception {
		String localKey = "00112233445566778899AABBCCDDEEFF";
		byte[] local = ok(kms.F_TSP_EncryptDataBySessionKey(SN, localKey, PLAIN)).getCipherTextAndMAC();
		// Flipping the last bit spoils the MAC, so the local decrypt must fail with a negative
		// code and an ERROR= message.
		local[local.length - 1] ^= 1;
		KmsApiResultForIOV result = kms.F_TSP_DecryptDataBySessionKey(SN, localKey, local);
		assertTrue(result.getErrCode() < 0);
		assertTrue(result.getErrMsg().startsWith("ERROR="));
		byte[] remote = ok(kms.F_KMS_EncryptThenGenMACBySK(SN, StrFunGrp.bcdhex_to_aschex(PLAIN))).getCipherTextAndMAC();
		remote[remote.length - 1] ^= 1;
		// The server path must answer with the server's check-failure code, passed through
		// unchanged.
		assertEquals(KmsServer.ERR_CHECK, kms.F_KMS_VerifyMACThenDecryptBySK(SN, StrFunGrp.bcdhex_to_aschex(remote)).getErrCode());
	}

	@Test
	public void unknownSnIsRefused() throws Exception {
		// An SN that was never registered must get the server's unknown-SN code, passed through
		// unchanged.
		assertEquals(KmsServer.ERR_UNKNOWN_SN, kms.F_KMS_GenSignByCertVK("NO-SUCH-SN", PLAIN).getErrCode());
	}
}

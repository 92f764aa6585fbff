/*
 * Stand-in for the KMS server, which can't be had: a small HTTP server on the JDK alone that answers
 * the paths KmsApiForIOV posts to (.../key/1001, .../auth/1001 and the like) in JSON, keeping in
 * memory for each sn an RSA-2048 certificate key pair and an AES-128 session key, and one RSA-2048
 * server key. Encrypt with MAC is the scheme of the native stand-in (stubs/jni): AES-128-CBC, zero IV,
 * PKCS#7, followed by the first 8 bytes of HMAC-SHA256 over the ciphertext.
 * Start: java stubs/kms/KmsServer.java 9098
 */
package kms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KmsServer {
	public static final int ERR_MISSING = -1;
	public static final int ERR_UNKNOWN_SN = -2;
	public static final int ERR_CHECK = -3;
	public static final int ERR_REQUEST = -4;
	private static final int MAC_LEN = 8;

	/** The server key, which signs FOTA files. */
	public final KeyPair serverKey;
	private final Map<String, KeyPair> certKeys = new ConcurrentHashMap<>();
	private final Map<String, byte[]> sessionKeys = new ConcurrentHashMap<>();
	private final Set<String> issuedCerts = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	/** An error answered with its code. */
	static class Refused extends Exception {
		final int code;

		Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public KmsServer(int port) throws Exception {
		serverKey = newRsaKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/kms/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("KMS stand-in listening on 127.0.0.1:" + new KmsServer(Integer.parseInt(args[0])).getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> answer = new LinkedHashMap<>();
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			Map<String, String> values = parseForm(readAll(exchange.getRequestBody()));
			answer.put("ERRCODE", "0");
			answer.put("ERRMSG", "SUCCESS");
			answer(path[path.length - 2] + "/" + path[path.length - 1], values, answer);
		} catch (Refused e) {
			answer.clear();
			answer.put("ERRCODE", String.valueOf(e.code));
			answer.put("ERRMSG", e.getMessage());
		} catch (Exception e) {
			answer.clear();
			answer.put("ERRCODE", String.valueOf(ERR_REQUEST));
			answer.put("ERRMSG", "bad request: " + e);
		}
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, String> entry : answer.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":\"")
					.append(entry.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void answer(String op, Map<String, String> in, Map<String, String> out) throws Exception {
		switch (op) {
		case "key/1001": {
			String sn = new String(hex(need(in, "regData")), StandardCharsets.US_ASCII);
			KeyPair pair = newRsaKeyPair();
			byte[] cert = pair.getPublic().getEncoded();
			certKeys.put(sn, pair);
			issuedCerts.add(hex(MessageDigest.getInstance("SHA-256").digest(cert)));
			out.put("certData", hex(cert));
			break;
		}
		case "key/1002":
			if (!issuedCerts.contains(need(in, "confirmResult").toUpperCase())) {
				throw new Refused(ERR_CHECK, "confirmResult matches no issued certData");
			}
			break;
		case "auth/1006":
			out.put("sign", hex(sign(certKey(in).getPrivate(), hex(need(in, "dataToSign")))));
			break;
		case "auth/1007":
			verify(certKey(in), need(in, "dataToSign"), need(in, "sign"));
			break;
		case "auth/1001": {
			verify(certKey(in), need(in, "sdkAuthData"), need(in, "signData"));
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			sessionKeys.put(in.get("sn"), key);
			out.put("skData", hex(key));
			out.put("serverAuthData", hex(encryptWithMac(key, hex(in.get("sdkAuthData")))));
			break;
		}
		case "auth/1002":
		case "file/1002":
			out.put("cipherText", hex(encryptWithMac(sessionKey(in), hex(need(in, "plainText")))));
			break;
		case "auth/1003":
		case "file/1003":
		case "auth/1009":
			out.put("plainText", hex(decryptWithMac(sessionKey(in), hex(need(in, "cipherText")))));
			break;
		case "auth/1004":
			out.put("cipherText", hex(aes(Cipher.ENCRYPT_MODE, sessionKey(in), hex(need(in, "plainText")))));
			break;
		case "auth/1005":
			out.put("plainText", hex(aes(Cipher.DECRYPT_MODE, sessionKey(in), hex(need(in, "cipherText")))));
			break;
		case "auth/1008": {
			KeyPair pair = certKey(in);
			verify(pair, need(in, "cipherByPK"), need(in, "sign"));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			out.put("plainText", hex(rsa.doFinal(hex(in.get("cipherByPK")))));
			break;
		}
		case "file/1001":
			out.put("sign", hex(sign(serverKey.getPrivate(), hex(need(in, "dataToSign")))));
			break;
		default:
			throw new Refused(ERR_REQUEST, "unknown path " + op);
		}
	}

	private static String need(Map<String, String> in, String name) throws Refused {
		String value = in.get(name);
		if (value == null || value.isEmpty()) {
			throw new Refused(ERR_MISSING, "missing value " + name);
		}
		return value;
	}

	private KeyPair certKey(Map<String, String> in) throws Refused {
		KeyPair pair = certKeys.get(need(in, "sn"));
		if (pair == null) {
			throw new Refused(ERR_UNKNOWN_SN, "unknown sn " + in.get("sn"));
		}
		return pair;
	}

	private byte[] sessionKey(Map<String, String> in) throws Refused {
		byte[] key = sessionKeys.get(need(in, "sn"));
		if (key == null) {
			throw new Refused(ERR_UNKNOWN_SN, "no session key for sn " + in.get("sn"));
		}
		return key;
	}

	private static KeyPair newRsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(data);
		return signer.sign();
	}

	private static void verify(KeyPair pair, String dataHex, String signHex) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(hex(dataHex));
		if (!verifier.verify(hex(signHex))) {
			throw new Refused(ERR_CHECK, "signature does not verify");
		}
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return aes.doFinal(data);
	}

	private static byte[] mac(byte[] key, byte[] cipher, int len) throws Exception {
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(key, "HmacSHA256"));
		hmac.update(cipher, 0, len);
		return Arrays.copyOf(hmac.doFinal(), MAC_LEN);
	}

	private static byte[] encryptWithMac(byte[] key, byte[] plain) throws Exception {
		byte[] cipher = aes(Cipher.ENCRYPT_MODE, key, plain);
		byte[] result = Arrays.copyOf(cipher, cipher.length + MAC_LEN);
		System.arraycopy(mac(key, cipher, cipher.length), 0, result, cipher.length, MAC_LEN);
		return result;
	}

	private static byte[] decryptWithMac(byte[] key, byte[] data) throws Exception {
		int len = data.length - MAC_LEN;
		if (len < 16 || len % 16 != 0) {
			throw new Refused(ERR_CHECK, "cipherText is not 16n + 8 bytes");
		}
		if (!MessageDigest.isEqual(mac(key, data, len), Arrays.copyOfRange(data, len, data.length))) {
			throw new Refused(ERR_CHECK, "MAC does not check");
		}
		return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, len));
	}

	private static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> values = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}
}

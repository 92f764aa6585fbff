/*
 * Sends one form-encoded UTF-8 request to a URL and parses the whole reply body, read as UTF-8
 * text, into a fastjson JSONObject.
 */
package connPool.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

public class HttpUtil {

	/**
	 * 发送HTTP请求（表单格式，UTF-8），返回应答的JSON对象；服务器无法连接时抛出异常
	 * @param url 请求地址
	 * @param method 请求方法，如POST
	 * @param body 请求内容
	 */
	public static JSONObject httpRequest(String url, String method, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Output must be enabled before getOutputStream is called; closing that stream in
		// try-with-resources finishes the body before the reply is read.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// For an HTTP error status, getInputStream throws an IOException, so such replies reach
		// the caller as exceptions, not JSON.
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				answer.write(buf, 0, n);
			}
		}
		return JSONObject.parseObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
	}
}

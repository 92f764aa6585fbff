/*
 * Converts hex text to bytes and bytes to upper-case hex, two characters per byte.
 */
package connPool.commons;

public class StrFunGrp {

	/**
	 * 十六进制字符串（大小写均可，两个字符一个字节）转换为字节数组
	 * @param aschex 十六进制字符串
	 */
	public static byte[] aschex_to_bcdhex(String aschex) {
		// An odd length drops the last character, and a non-hex pair makes parseInt throw
		// NumberFormatException.
		byte[] bcdhex = new byte[aschex.length() / 2];
		for (int i = 0; i < bcdhex.length; i++) {
			bcdhex[i] = (byte) Integer.parseInt(aschex.substring(i * 2, i * 2 + 2), 16);
		}
		return bcdhex;
	}

	/**
	 * 字节数组转换为大写的十六进制字符串
	 * @param bcdhex 字节数组
	 */
	public static String bcdhex_to_aschex(byte[] bcdhex) {
		StringBuilder aschex = new StringBuilder(bcdhex.length * 2);
		for (byte b : bcdhex) {
			// The mask after the shift undoes sign extension, so (byte) 0xA5 gives -6 & 0x0F = 10,
			// which is 'A', and the whole byte gives "A5".
			aschex.append("0123456789ABCDEF".charAt((b >> 4) & 0x0F)).append("0123456789ABCDEF".charAt(b & 0x0F));
		}
		return aschex.toString();
	}
}

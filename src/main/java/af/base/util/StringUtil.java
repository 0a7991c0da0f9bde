/*
 * Appends a trailing slash unless the path already ends with one, so "a/b" becomes "a/b/".
 */
package af.base.util;

public class StringUtil {

	/**
	 * 路径结尾补上"/"，已有时不变
	 */
	public static String addSlashToEnd(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}

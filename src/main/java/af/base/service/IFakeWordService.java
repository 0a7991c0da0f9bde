package af.base.service;

/**
 * Turns text, or a file's content read from a path, into its disguised form.
 */
public interface IFakeWordService {
	/**
	 * 把字符替换成需要伪装的字符
	 * @param origin 原始字符串
	 * @return 转换后字符串
	 */
	String replaceFakeWord(String origin);
	
	/**
	 * 把字符替换成需要伪装的字符
	 * @param path 文件路径
	 * @return 转换后字符
	 */
	byte[] replaceFakeAttachment(String path);
}

/*
 * Wraps commons-net FTP operations behind connection settings supplied by setters, opening a fresh
 * connection for every listing, deletion or download call. Each public method calls connect, which
 * builds a plain or HTTP-proxied client, applies the control encoding, checks the greeting reply,
 * logs in and switches to binary mode. The method then runs one operation and, once connected,
 * hands the client to disconnect in a finally block. No connection is kept between calls, and the
 * only shared state is the configuration fields, which must be set before the first call. Failures
 * are logged and returned as null or false rather than thrown.
 */
package af.base.service;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.springframework.stereotype.Service;

/**
 * 
 * 
 * <pre>
 * 在配置文件（applicationContext.xml）里需要先建立相关的bean，才能使用这个service。示例如：
 * 
 * 	<bean id="ftpService" class="af.base.service.FtpService">
 * 		<property name="host" value="127.0.0.1" />
 * 		<property name="port" value="21" />
 * 		<property name="user" value="ftpuser" />
 * 		<property name="password" value="ftppwd" />
 * 		<property name="encoding" value="utf8" /> <!-- ftp在windows和linux下的编码有差别，需要设置服务器端所使用的编码，一般是utf8或gb2312 -->
 * 		<property name="proxyHost" value="192.168.0.176" /> <!-- http proxy server，可不设置 -->
 * 		<property name="proxyPort" value="8080" /> <!-- http proxy server，不需要时可不设置 -->
 * 		<property name="proxyUser" value="username" /> <!-- http proxy server，可不设置 -->
 * 		<property name="proxyPassword" value="password" /> <!-- http proxy server，可不设置 -->
 * 	</bean>
 * </pre>
 * 
 * 
 */
@Service
public class FtpService {

	protected static Log log = LogFactory.getLog(FtpService.class);

	/**
	 * Used when a caller passes a null filter, so listing and deletion only touch entries that are
	 * plain files and skip directories.
	 */
	protected static final FTPFileFilter defaultFilter = new FTPFileFilter() {
		public boolean accept(FTPFile f) {
			return f.isFile();
		}
	};

	/**
	 * Connection settings filled by the setters; port and proxyPort stay 0 if never set.
	 */
	protected String host;
	protected int port;
	protected String user;
	protected String password;
	protected String encoding;
	/**
	 * A non-null proxyHost alone switches connect to the HTTP-tunnelling client; the other proxy
	 * fields are only read in that case.
	 */
	protected String proxyHost;
	protected int proxyPort;
	protected String proxyUser;
	protected String proxyPassword;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * MBA100日志文件过滤器，不下载明显无效的文件
	 */
	public static class MBA100LogFileFilter implements FTPFileFilter {

		/**
		 * Bounds are kept as yyyyMMdd_HHmmss strings so they compare as text against the timestamp
		 * inside the file name; null means no bound on that side.
		 */
		private String from;
		private String to;

		/**
		 * @param from 时间过滤，可以为null；
		 *            如果设置了，不在这个时间范围内的文件将被忽略；
		 * @param to 时间过滤，可以为null；
		 */
		public MBA100LogFileFilter(Date from, Date to) {
			// With neither bound, both fields stay null and accept skips the time check entirely.
			if (from == null && to == null)
				return;

			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
			if (from != null) {
				this.from = fmt.format(from);
			}
			if (to != null) {
				this.to = fmt.format(to);
			}
		}

		/**
		 * 判断是否可能是MBA100日志的下载文件，排除无效或不需要下载的文件
		 */
		public boolean accept(FTPFile file) {
			if (!file.isFile()) {
				return false;
			}
			String name = file.getName();
			// A length of exactly 26 is 'MBA100-' (7) plus a 15-character timestamp plus '.tgz'
			// (4), so the substring below can never go out of range.
			if (name.length() != 26) {
				return false;
			}
			if (!name.startsWith("MBA100-")) {
				return false;
			}
			if (!name.endsWith(".tgz")) {
				return false;
			}

			// MBA100-19880522_030458.tgz
			// 12345678901234567890123456
			if (from != null || to != null) {
				// Characters 7 to 21 hold the timestamp, e.g. 19880522_030458. Both sides are
				// fixed-width digit strings, so text order equals time order: with from
				// 19880522_000000 this file passes, and with from 19880523_000000 it is dropped.
				// Both bounds are inclusive.
				String time = name.substring(7, 22);
				if (from != null && from.compareTo(time) > 0) {
					return false;
				}
				if (to != null && to.compareTo(time) < 0) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * 列出指定目录下的文件
	 * 
	 * @param remoteFolder 远程文件夹名
	 * @param filter 文件过滤器（可用于通配符）；可以为null，表示只列出文件（apache ftp不支持通配符功能）
	 * @return 列出的所有文件，如果发生错误则返回null
	 */
	public FTPFile[] listFiles(String remoteFolder, FTPFileFilter filter) {
		// A failed connect or login returns null before the try, so disconnect only runs on a
		// client that actually connected.
		FTPClient ftp = connect();
		if (ftp == null)
			return null;

		try {
			if (filter == null)
				filter = defaultFilter;

			return ftp.listFiles(remoteFolder, filter);
		}
		catch (Exception e) {
			String msg = "Failed to list files: " + remoteFolder;
			log.error(msg, e);
			return null;
		}
		finally {
			disconnect(ftp);
		}
	}

	/**
	 * 删除指定目录下的文件
	 * 
	 * @param remoteFolder 远程文件夹名
	 * @param filter 文件过滤器（可用于通配符）；可以为null，表示只删除文件（apache ftp不支持通配符功能）
	 * @return [成功删除的个数，应删除的文件总数]，如果发生错误则返回null
	 */
	public int[] deleteFiles(String remoteFolder, FTPFileFilter filter) {
		int okCount = 0;
		// -1 marks that the listing never completed, which the return maps to null; a failure
		// after listing still reports the counts reached so far.
		int ttlCount = -1;

		FTPClient ftp = connect();
		if (ftp == null)
			return null;

		String filePath = null;
		try {
			if (filter == null)
				filter = defaultFilter;

			FTPFile[] files = ftp.listFiles(remoteFolder, filter);
			ttlCount = files.length;

			for (FTPFile file : files) {
				// filePath lives outside the loop so the catch block can name the exact file being
				// deleted when the exception occurred.
				filePath = remoteFolder + "/" + file.getName();
				// A false return, meaning the server refused, only leaves that file out of okCount
				// and the loop carries on, so 3 refusals out of 10 files give [7, 10].
				if (ftp.deleteFile(filePath)) {
					okCount++;
				}
			}
		}
		catch (Exception e) {
			String msg = null;
			if (filePath == null)
				msg = "Failed to delete files in " + remoteFolder;
			else
				msg = "Failed to delete file: " + filePath;
			log.error(msg, e);
		}
		finally {
			disconnect(ftp);
		}

		// Example: the listing throws and the result is null; 4 files are listed and an exception
		// hits on the third deletion, giving [2, 4].
		return ttlCount == -1 ? null : new int[] {okCount, ttlCount};
	}

	/**
	 * 删除指定的单个文件
	 * 
	 * @param remoteFilePath 远程文件名
	 * @return 是否删除成功
	 */
	public boolean deleteFile(String remoteFilePath) {
		FTPClient ftp = connect();
		if (ftp == null)
			return false;

		try {
			return ftp.deleteFile(remoteFilePath);
		}
		catch (Exception e) {
			String msg = "Failed to delete file: " + remoteFilePath;
			log.error(msg, e);
			return false;
		}
		finally {
			disconnect(ftp);
		}
	}

	/**
	 * 下载指定的文件
	 * 
	 * @param remoteFilePath 远程文件名
	 * @param os 输出流；如果未成功，可能会有部分数据被写入到输出流中
	 * @return 是否下载成功
	 */
	public boolean downloadFile(String remoteFilePath, OutputStream os) {
		FTPClient ftp = connect();
		if (ftp == null)
			return false;

		try {
			// retrieveFile only writes to os; the caller keeps ownership of the stream and must
			// close it.
			return ftp.retrieveFile(remoteFilePath, os);
		}
		catch (Exception e) {
			String msg = "Failed to download file: " + remoteFilePath;
			log.error(msg, e);
			return false;
		}
		finally {
			disconnect(ftp);
		}
	}

	/**
	 * 内部方法：连接到FTP服务器
	 * @return ftp客户端，应在使用完后调用disconnect方法关闭
	 */
	protected FTPClient connect() {
		log.info("Connect ftp server: " + host);
		try {
			FTPClient client;
			if (proxyHost != null) {
				log.info("Using HTTP proxy server: " + proxyHost);
				client = new FTPHTTPClient(proxyHost, proxyPort, proxyUser, proxyPassword);
			}
			else {
				client = new FTPClient();
			}

			// The encoding must be set before connect: commons-net fixes the command channel's
			// encoding when it connects, and it then applies to the login and to paths.
			if (encoding != null) {
				client.setControlEncoding(encoding);
			}

			// The reply code checked next is the server's greeting; anything other than a 2xx
			// reply closes the socket and yields null.
			client.connect(host, port);
			// FTPHTTPClient只支持被动模式；connect会重置模式
			if (proxyHost != null) {
				client.enterLocalPassiveMode();
			}
			int replyCode = client.getReplyCode(); // 此后获得的replayCode为原始ftp返回码
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				log.error("Connect failed.");
				client.disconnect();
				return null;
			}

			// On a refused login the socket is closed here, because callers receive null and have
			// no client to pass to disconnect.
			boolean success = client.login(user, password);
			if (!success) {
				log.error("Failed to login.");
				client.disconnect();
				return null;
			}
			// Binary mode keeps downloaded archives such as .tgz byte-exact; the default ASCII
			// type could alter line endings.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			log.info("Ftp connect ok.");
			return client;
		}
		catch (Exception e) {
			String msg = "Failed to connent ftp server: " + host;
			log.error(msg, e);
			return null;
		}
	}

	/**
	 * 内部方法：从FTP服务器断开连接
	 */
	protected void disconnect(FTPClient ftp) {
		log.info("Disconnect ftp: " + host);
		try {
			// Logout is tried first, but disconnect runs in the finally even if logout throws, so
			// the socket is closed either way. Errors from both are swallowed, so the callers'
			// finally blocks never throw.
			if (ftp != null && ftp.isConnected()) {
				try {
					ftp.logout();
				}
				finally {
					ftp.disconnect();
				}
			}
			log.info("Ftp disconnect ok.");
		}
		catch (Exception e) {
		}
	}
}

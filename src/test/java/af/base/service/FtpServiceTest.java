package af.base.service;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.FileSystemUtils;

import af.base.service.FtpService.MBA100LogFileFilter;

/**
 * FtpService, wired by applicationContext.xml, against an embedded FTP server on loopback.
 */
public class FtpServiceTest {

	private static File home;
	private static File logs;
	private static FtpService ftp;
	/**
	 * Parses the filter's date bounds with the same pattern as the stamps in the file names.
	 */
	private static SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		logs = new File(home, "logs");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port; the real one is read after the server starts.
		listener.setPort(0);
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("ftppwd");
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the server would refuse the deletes that deleteFile and
		// deleteFiles rely on.
		user.setAuthorities(Arrays.<Authority> asList(new WritePermission()));
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.getUserManager().save(user);
		factory.createServer().start();
		// The chosen port is published as ftp.port before the Spring context is built on the next
		// line; wrongPassword reads it back too.
		System.setProperty("ftp.port", "" + factory.getListener("default").getPort());
		ftp = new ClassPathXmlApplicationContext("applicationContext.xml").getBean(FtpService.class);
	}

	@Before
	public void makeFiles() throws Exception {
		// Rebuilt before each test because deleteFile and deleteFiles remove files; sub holds a
		// matching name one level down.
		FileSystemUtils.deleteRecursively(logs);
		new File(logs, "sub").mkdirs();
		for (String name : new String[] {"MBA100-20240101_000000.tgz", "MBA100-20240102_000000.tgz",
				"MBA100-20240103_000000.tgz", "sub/MBA100-20240102_000000.tgz"})
			Files.write(new File(logs, name).toPath(), name.getBytes());
		// CRLF content exposes any line-ending conversion during transfer, checked byte for byte
		// in downloadFile.
		Files.write(new File(logs, "readme.txt").toPath(), "a\r\nb".getBytes());
		// Non-ASCII name and UTF-8 content for downloadNonAsciiName.
		Files.write(new File(logs, "中文.txt").toPath(), "中文".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Accepts FTPFile or String items; the TreeSet makes comparisons ignore order.
	 */
	private static Set<String> names(Object... files) {
		Set<String> names = new TreeSet<String>();
		for (Object file : files)
			names.add(file instanceof FTPFile ? ((FTPFile) file).getName() : (String) file);
		return names;
	}

	/**
	 * A plain file entry with only name and type set, which is all accept looks at in these
	 * checks.
	 */
	private static FTPFile file(String name) {
		FTPFile file = new FTPFile();
		file.setName(name);
		file.setType(FTPFile.FILE_TYPE);
		return file;
	}

	@Test
	public void listFiles() throws Exception {
		// The expected set leaves out the sub directory, so only plain files are listed.
		assertEquals(names("MBA100-20240101_000000.tgz", "MBA100-20240102_000000.tgz", "MBA100-20240103_000000.tgz",
				"readme.txt", "中文.txt"), names((Object[]) ftp.listFiles("/logs", null)));
		// A null upper bound leaves the range open: 20240101 is cut, while 20240102 and 20240103
		// pass.
		assertEquals(names("MBA100-20240102_000000.tgz", "MBA100-20240103_000000.tgz"), names((Object[]) ftp
				.listFiles("/logs", new MBA100LogFileFilter(fmt.parse("20240102_000000"), null))));
	}

	@Test
	public void mba100FilterRules() throws Exception {
		Date from = fmt.parse("20240102_000000"), to = fmt.parse("20240103_000000");
		MBA100LogFileFilter range = new MBA100LogFileFilter(from, to);
		// Both bounds are inclusive to the second: 000000 on either end passes, and one second
		// outside fails.
		assertTrue(range.accept(file("MBA100-20240102_000000.tgz")));
		assertTrue(range.accept(file("MBA100-20240103_000000.tgz")));
		assertFalse(range.accept(file("MBA100-20240101_235959.tgz")));
		assertFalse(range.accept(file("MBA100-20240103_000001.tgz")));
		// A name inside the range is still refused when the entry is a directory.
		FTPFile dir = file("MBA100-20240102_120000.tgz");
		dir.setType(FTPFile.DIRECTORY_TYPE);
		assertFalse(range.accept(dir));
		// A null bound drops only that check, so a 1988 name passes with no start but fails
		// against a start in 2024.
		assertTrue(new MBA100LogFileFilter(null, to).accept(file("MBA100-19880522_030458.tgz")));
		assertFalse(new MBA100LogFileFilter(from, null).accept(file("MBA100-19880522_030458.tgz")));
		MBA100LogFileFilter any = new MBA100LogFileFilter(null, null);
		assertTrue(any.accept(file("MBA100-19880522_030458.tgz")));
		// With no bounds the name must still be exactly MBA100-, a yyyyMMdd_HHmmss stamp and .tgz.
		assertFalse(any.accept(file("MBA100-19880522_030458.tgz.1")));
		assertFalse(any.accept(file("MBA200-19880522_030458.tgz")));
		assertFalse(any.accept(file("MBA100-19880522_030458.tar")));
	}

	@Test
	public void downloadFile() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		assertTrue(ftp.downloadFile("/logs/readme.txt", os));
		assertEquals("a\r\nb", os.toString());
		// A missing remote file reports false.
		assertFalse(ftp.downloadFile("/logs/none.txt", new ByteArrayOutputStream()));
	}

	@Test
	public void downloadNonAsciiName() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		assertTrue(ftp.downloadFile("/logs/中文.txt", os));
		assertEquals("中文", os.toString("UTF-8"));
	}

	@Test
	public void deleteFile() {
		assertTrue(ftp.deleteFile("/logs/readme.txt"));
		assertFalse(new File(logs, "readme.txt").exists());
		// A second delete of the same path reports false.
		assertFalse(ftp.deleteFile("/logs/readme.txt"));
	}

	@Test
	public void deleteFiles() throws Exception {
		// Two of the three top-level MBA100 files are on or after 20240102; the copy under sub is
		// not counted, so only the folder's own entries are matched and deleted.
		assertArrayEquals(new int[] {2, 2},
				ftp.deleteFiles("/logs", new MBA100LogFileFilter(fmt.parse("20240102_000000"), null)));
		assertEquals(names("MBA100-20240101_000000.tgz", "readme.txt", "sub", "中文.txt"), names((Object[]) logs.list()));
	}

	@Test
	public void wrongPassword() {
		// Built by hand with setters, outside Spring; the wrong password makes every call fail at
		// login, and readme.txt must still exist afterwards.
		FtpService bad = new FtpService();
		bad.setHost("127.0.0.1");
		bad.setPort(Integer.getInteger("ftp.port"));
		bad.setUser("ftpuser");
		bad.setPassword("wrong");
		assertNull(bad.listFiles("/logs", null));
		assertNull(bad.deleteFiles("/logs", null));
		assertFalse(bad.downloadFile("/logs/readme.txt", new ByteArrayOutputStream()));
		assertFalse(bad.deleteFile("/logs/readme.txt"));
		assertTrue(new File(logs, "readme.txt").exists());
	}
}

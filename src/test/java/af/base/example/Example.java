/*
 * Builds a Spring context from example/applicationContext.xml and runs each FtpService and
 * PdfReportService operation once against a real server, printing each result. The folder listing
 * is taken first and reused: it picks the file to download and feeds the PDF report, so names
 * deleted later in the run still appear in the report. Both dates come from args[1] and args[2] in
 * yyyyMMdd_HHmmss form, and args[3] is a remote path deleted on its own.
 */
package af.base.example;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import af.base.service.FtpService;
import af.base.service.PdfReportService;

/**
 * 示例：像调用方一样使用af.base的服务，每个功能运行一次
 * 
 * 参数：远程文件夹 开始时间 结束时间（yyyyMMdd_HHmmss） 要删除的文件
 */
public class Example {

	/**
	 * Reduces a listing to its names, in the order the server returned them.
	 */
	private static List<String> names(FTPFile[] files) {
		List<String> names = new ArrayList<String>();
		for (FTPFile file : files)
			names.add(file.getName());
		return names;
	}

	public static void main(String[] args) throws Exception {
		ApplicationContext context = new ClassPathXmlApplicationContext("example/applicationContext.xml");
		FtpService ftp = context.getBean(FtpService.class);
		String folder = args[0];
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// A date that does not parse ends the run with ParseException before any FTP call.
		FTPFileFilter filter = new FtpService.MBA100LogFileFilter(fmt.parse(args[1]), fmt.parse(args[2]));

		List<String> files = names(ftp.listFiles(folder, null));
		System.out.println("listFiles " + folder + ": " + files);
		System.out.println("listFiles MBA100 " + args[1] + ".." + args[2] + ": " + names(ftp.listFiles(folder, filter)));
		// A download is tried only when the folder lists at least one file; the bytes stay in
		// memory and only their count is printed.
		if (!files.isEmpty()) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			boolean ok = ftp.downloadFile(folder + "/" + files.get(0), os);
			System.out.println("downloadFile " + files.get(0) + ": " + ok + ", " + os.size() + " bytes");
		}
		// counts[0] is the number deleted and counts[1] the number it is compared against, as the
		// printed message reads.
		int[] counts = ftp.deleteFiles(folder, filter);
		System.out.println("deleteFiles MBA100: deleted " + counts[0] + " of " + counts[1]);
		System.out.println("deleteFile " + args[3] + ": " + ftp.deleteFile(args[3]));

		PdfReportService pdf = context.getBean(PdfReportService.class);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("folder", folder);
		data.put("files", files);
		System.out.println("createPdf: " + pdf.createPdf(pdf.freeMarkerRender(data, "files.ftl"), "files.pdf"));
	}
}

/*
 * Turns a FreeMarker HTML template plus a data map into an HTML string, then converts that HTML
 * into a PDF file in a configured export folder using the iText XML worker with a registered font.
 * The two steps are separate calls: the output of freeMarkerRender is passed as content to
 * createPdf. Template folder and font are resolved as resources of the Spring application context,
 * while the export folder is used as a plain file-system path.
 */
package af.base.service;

import af.base.util.ApplicationContextUtil;
import af.base.util.StringUtil;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * PDF报表服务
 * 
 * <pre>
 * 在配置文件（applicationContext.xml）里需要先建立相关的bean，才能使用这个service。示例如：
 * 
 * 	<bean id="pdfReportService" class="af.base.service.PdfReportService">
 * 		<property name="templateFolder" value="WEB-INF/pdfsample" />
 * 		<property name="exportFolder" value="D:/a" />
 * 		<property name="font" value="WEB-INF/font/simsun.ttc" />
 * 	</bean>
 * </pre>
 * 
 * 
 */
@Service
public class PdfReportService{

	//pdf模板路径
	protected String templateFolder;

	//生成pdf字体
	protected String font;

	//生成pdf路径
	protected String exportFolder;

	public void setTemplateFolder(String templateFolder) {
		this.templateFolder = templateFolder;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setExportFolder(String exportFolder) {
		this.exportFolder = exportFolder;
	}

	/**
	 * 根据html模板和数据生成html内容
	 * 
	 * @param data 数据
	 * @param htmlTmp html模板名称
	 */
	public String freeMarkerRender(Map<String, Object> data, String htmlTmp) {
		// A new Configuration is built on every call and pointed at the template folder, so
		// nothing is cached between renders.
		Writer out = new StringWriter();
		Configuration freemarkerCfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
		try {
			String templatePath = StringUtil.addSlashToEnd(templateFolder);
			// getFile needs the resource to exist as a real directory on disk; otherwise the
			// exception is caught below and null is returned.
			freemarkerCfg.setDirectoryForTemplateLoading(ApplicationContextUtil.getContext().getResource(templatePath)
					.getFile());
			Template template = freemarkerCfg.getTemplate(htmlTmp);

			template.process(data, out);
			out.flush();

			return out.toString();
		}
		catch (Exception e) {
			// Any failure while loading or processing the template is printed and reported as
			// null, so callers must check the result before passing it to createPdf.
			e.printStackTrace();
			return null;
		}
		finally {
			try {
				out.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * 根据html模板生成PDF文件
	 * 
	 * @param content 数据（html模板）
	 * @param dest 生成pdf路径
	 */
	public String createPdf(String content, String dest) throws IOException {
		Document document = new Document();
		String retDest = StringUtil.addSlashToEnd(exportFolder) + dest;
		PdfWriter writer = null;
		try {
			// The output file is opened before document.open, so a missing export folder or
			// unwritable path surfaces as an IOException wrapping the cause.
			writer = PdfWriter.getInstance(document, new FileOutputStream(retDest));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		document.open();
		// DONTLOOKFORFONTS skips scanning the system font folders, so the text relies on the font
		// registered on the following lines.
		XMLWorkerFontProvider fontImp = new XMLWorkerFontProvider(XMLWorkerFontProvider.DONTLOOKFORFONTS);
		String fontPath = ApplicationContextUtil.getContext().getResource(font).getFile().getPath();
		fontImp.register(fontPath);

		// The content is encoded to UTF-8 bytes and parsed with the same charset, so non-ASCII
		// text survives; the parser expects well-formed XHTML.
		XMLWorkerHelper
				.getInstance()
				.parseXHtml(writer, document, new ByteArrayInputStream(content.getBytes("UTF-8")), null,
						Charset.forName("UTF-8"), fontImp);

		// Closing the document finishes writing the PDF; the returned value is the full path, the
		// export folder joined with dest.
		document.close();

		return retDest;
	}
}

/*
 * Loads applicationContext.xml once into a static context shared by every test. It then checks
 * that BaseService subclasses receive the main.baseDao bean, and that PdfReportService renders
 * FreeMarker templates and turns the HTML into a PDF file.
 */
package af.base.service;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * BaseService and PdfReportService, wired by applicationContext.xml as a caller wires them.
 */
public class ServicesTest {

	/**
	 * Looked up by type from the context; the test compares its inherited mainDao by identity with
	 * the main.baseDao bean.
	 */
	public static class DemoService extends BaseService {
	}

	private static ApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
	private PdfReportService pdf = context.getBean(PdfReportService.class);

	private static Map<String, Object> data() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", "日志报表");
		data.put("count", 3);
		return data;
	}

	@Test
	public void baseServiceGetsMainDao() {
		assertSame(context.getBean("main.baseDao"), context.getBean(DemoService.class).mainDao);
	}

	@Test
	public void freeMarkerRender() throws Exception {
		assertEquals("<html><body style=\"font-family: WenQuanYi Zen Hei\"><p>日志报表</p><p>3 files</p></body></html>\n",
				pdf.freeMarkerRender(data(), "report.ftl"));
		// A missing template yields null rather than an exception.
		assertNull(pdf.freeMarkerRender(data(), "none.ftl"));
		// two threads render at once on the one service
		final boolean[] failed = new boolean[1];
		// A one-element array lets the lambda record a failure; the join below makes the other
		// thread's write visible before the assertion.
		Runnable renders = () -> {
			for (int i = 0; i < 1000; i++)
				if (pdf.freeMarkerRender(data(), "report.ftl") == null)
					failed[0] = true;
		};
		Thread other = new Thread(renders);
		other.start();
		renders.run();
		other.join();
		assertFalse(failed[0]);
	}

	@Test
	public void createPdf() throws Exception {
		// Rendered HTML goes straight into createPdf, which returns the written path under
		// target/.
		String path = pdf.createPdf(pdf.freeMarkerRender(data(), "report.ftl"), "report.pdf");
		assertEquals("target/report.pdf", path);
		PdfReader reader = new PdfReader(path);
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		assertTrue(text, text.contains("日志报表") && text.contains("3 files"));
		String fonts = "";
		// Font names are joined so the assertion message shows them all; WenQuanYi is the family
		// named in the rendered body style.
		for (Object[] font : BaseFont.getDocumentFonts(reader, 1))
			fonts += font[0];
		assertTrue(fonts, fonts.contains("WenQuanYi"));
	}
}

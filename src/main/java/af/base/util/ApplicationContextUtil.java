/*
 * Spring calls setApplicationContext when it creates this bean, storing the context in a static
 * field so any code can reach it through getContext; until then getContext returns null.
 */
package af.base.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * <pre>
 * 保存Spring的ApplicationContext，需要在applicationContext.xml里建立bean：
 * 
 * 	<bean class="af.base.util.ApplicationContextUtil" />
 * </pre>
 */
public class ApplicationContextUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}
}

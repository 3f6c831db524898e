package com.zentario.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import javax.servlet.ServletContext;

/**
 * Static access to the Spring context. Declared as a bean, it is handed the context that
 * creates it.
 */
public class SpringContextUtil implements ApplicationContextAware {

	private static volatile ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/**
	 * The bean of the type from the context, or null when there is no context or no such bean.
	 */
	public static <T> T getBean(Class<T> clazz) {
		ApplicationContext ctx = context;
		if (ctx == null) {
			return null;
		}
		try {
			return ctx.getBean(clazz);
		} catch (BeansException e) {
			return null;
		}
	}

	/**
	 * The bean of the type from ctx; throws BeansException when there is none.
	 */
	public static <T> T getBean(ApplicationContext ctx, Class<T> clazz) throws BeansException {
		return ctx.getBean(clazz);
	}

	/**
	 * The web application context of the servlet context, or null.
	 */
	public static WebApplicationContext getWebApplicationContext(ServletContext servletContext) {
		return WebApplicationContextUtils.getWebApplicationContext(servletContext);
	}
}

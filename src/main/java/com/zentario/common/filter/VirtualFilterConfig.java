package com.zentario.common.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * The servlet FilterConfig that FilterChainProxy hands to each filter it builds from its file.
 */
public class VirtualFilterConfig implements javax.servlet.FilterConfig {
	private final ServletContext servletContext;
	private final String filterName;
	private final Map<String, String> params;

	public VirtualFilterConfig(ServletContext servletContext, String filterName, Map<String, String> params) {
		this.servletContext = servletContext;
		this.filterName = filterName;
		this.params = params;
	}

	@Override
	public String getFilterName() {
		return filterName;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getInitParameter(String name) {
		return params.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(params.keySet());
	}
}

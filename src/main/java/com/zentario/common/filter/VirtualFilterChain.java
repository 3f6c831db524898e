/*
 * Runs a list of extra filters in order before the wrapped container chain. Each filter receives
 * this object as its chain, and its call to doFilter advances to the next filter until the list is
 * exhausted and the original chain takes over. The position is instance state, so each request
 * needs its own instance.
 */
package com.zentario.common.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class VirtualFilterChain implements FilterChain {
	private FilterChain originChain;
	private List<Filter> additionalFilters;
	
	private int filterIndex = 0;
	
	public VirtualFilterChain(FilterChain originChain, List<Filter> additionalFilters) {
		this.originChain = originChain;
		this.additionalFilters = additionalFilters;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		
		Filter nextFilter = getNextFilter();
		if (nextFilter != null) {
			nextFilter.doFilter(request, response, this);
		} else {
			originChain.doFilter(request, response);
		}
	}
	
	private Filter getNextFilter() {
		Filter filter = null; 
		// Each call consumes one position; once the index reaches the list size, every later call
		// goes to originChain.
		if (filterIndex < additionalFilters.size()) {
			filter = additionalFilters.get(filterIndex);
			filterIndex++;
		}
		return filter; 
	}

}

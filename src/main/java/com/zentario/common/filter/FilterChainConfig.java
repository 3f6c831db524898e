package com.zentario.common.filter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The file FilterChainProxy loads, in this form:
 * <pre>
 * &lt;filter-chain&gt;
 *   &lt;filter id="xsrf" class="com.zentario.common.filter.SecurityXsrfFilter"&gt;
 *     &lt;param name="..." value="..."/&gt;
 *     &lt;include url="/**"/&gt;
 *     &lt;exclude url="/api/**"&gt;&lt;param name="token"/&gt;&lt;/exclude&gt;
 *   &lt;/filter&gt;
 * &lt;/filter-chain&gt;
 * </pre>
 * Filters run in the order of the file.
 */
@XmlRootElement(name = "filter-chain")
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterChainConfig {

	@XmlElement(name = "filter")
	private List<FilterConfig> filters = new ArrayList<FilterConfig>();

	public List<FilterConfig> getFilters() {
		return filters;
	}
}

package com.zentario.common.filter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An ant-style URL pattern, matched against the URI without the context path, and optionally
 * request params of which one must match: a param without value only has to be present.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PatternConfig {

	@XmlAttribute
	private String url;

	@XmlElement(name = "param")
	private List<ParamEntry> paramEntries = new ArrayList<ParamEntry>();

	/**
	 * Readies the pattern once it is loaded: the url is trimmed, and a pattern without url
	 * matches every path.
	 */
	public void complie() {
		url = url == null || url.trim().isEmpty() ? "/**" : url.trim();
	}

	public String getUrl() {
		return url;
	}

	public List<ParamEntry> getParamEntries() {
		return paramEntries;
	}
}

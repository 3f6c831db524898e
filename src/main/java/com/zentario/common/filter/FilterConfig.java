package com.zentario.common.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One filter of the chain: its Spring bean id or class, its init params and the URL patterns it
 * applies to (includes) and skips (excludes).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterConfig {

	@XmlAttribute
	private String id;

	@XmlAttribute(name = "class")
	private String className;

	@XmlElement(name = "param")
	private List<ParamEntry> params = new ArrayList<ParamEntry>();

	@XmlElement(name = "include")
	private List<PatternConfig> includes = new ArrayList<PatternConfig>();

	@XmlElement(name = "exclude")
	private List<PatternConfig> excludes = new ArrayList<PatternConfig>();

	public String getId() {
		return id;
	}

	public String getClassName() {
		return className;
	}

	public Map<String, String> getParamsAsMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (ParamEntry param : params) {
			map.put(param.getName(), param.getValue());
		}
		return map;
	}

	public List<PatternConfig> getIncludes() {
		return includes;
	}

	public List<PatternConfig> getExcludes() {
		return excludes;
	}
}

package com.zentario.common.filter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A name and value: an init param of a filter, or a request param a pattern asks for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ParamEntry {

	@XmlAttribute
	private String name;

	@XmlAttribute
	private String value;

	public ParamEntry() {
	}

	public ParamEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

package com.zentario.common.util.impl;

import java.util.Map;

/**
 * The Dict built from a parsed JSON response; same rules as DictMapImpl.
 */
public class DictImpl extends DictMapImpl {

	public DictImpl(Map<String, ?> map) {
		super(map);
	}
}

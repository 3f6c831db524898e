package com.zentario.common.util;

import com.zentario.common.util.impl.DictMapImpl;

import java.util.Map;

public class Dicts {

	private Dicts() {
	}

	public static Dict fromMap(Map<String, ?> map) {
		return new DictMapImpl(map);
	}
}

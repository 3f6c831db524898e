package com.zentario.common.bean;

import java.util.Collection;

/**
 * Lists the objects whose annotated methods serve requests.
 */
public interface BeanProvider {

	Collection<Object> listBeans();
}

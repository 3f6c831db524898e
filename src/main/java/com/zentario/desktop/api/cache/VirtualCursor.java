/*
 * Empty class: it declares no fields or methods.
 */
package com.zentario.desktop.api.cache;

public class VirtualCursor {

}

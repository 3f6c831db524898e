/*
 * Three scope values; renaming one changes what valueOf accepts and what name returns.
 */
package com.zentario.common.ent;

/**
 * 企业中Console和Portal节点域隔离的范围定义
 */
public enum EnvScope {
	Console, Portal, Transit
}

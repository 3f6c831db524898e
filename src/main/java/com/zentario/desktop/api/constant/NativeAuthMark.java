/*
 * Holds one char constant, 'u', for other code to compare against.
 */
package com.zentario.desktop.api.constant;

/**
 * 用于标识原生登录密码方式
 */
public interface NativeAuthMark {

    char MARK = 'u';
}

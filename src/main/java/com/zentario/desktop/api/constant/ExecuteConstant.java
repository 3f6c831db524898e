/*
 * Two single-character action codes, 'P' and 'E', held as interface constants.
 */
package com.zentario.desktop.api.constant;

public interface ExecuteConstant {
    char ACTION_PRINT = 'P';
    char ACTION_FINISHED = 'E';
}

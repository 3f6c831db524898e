/*
 * Startup phase numbers, handed out from a counter in declaration order.
 */
package com.zentario.gateway.app;

/**
 * Spring容器初始化阶段定义，注意定义的顺序
 */
public interface AppPhases {

    class Index {
        private static int i = 0;
    }

    int PHASE_APP_STARTUP = Index.i++;

}

/*
 * Lazily loads one shared agent configuration, from the file named by the agent.conf system
 * property or, when that is empty, from conf/agentd.properties.
 */
package com.soldazo.cloudsoft.agent;

import com.zentario.common.util.AdvancedProperties;
import com.zentario.common.util.StringUtil;

import java.util.Map;

public class AgentProperties extends com.zentario.common.util.AdvancedProperties {

    private static AdvancedProperties instance;

    private AgentProperties(Map props) {
        super(props);
    }

    /**
     * 获得唯一实例
     */
    public static synchronized AdvancedProperties getInstance() {
        // The method is synchronized, so concurrent first calls load the file once; agent.conf is
        // read only on that first call, and later changes to it are ignored.
        if (instance == null) {
            String config = System.getProperty("agent.conf");
            if (!StringUtil.isEmpty(config)) {
                instance = AdvancedProperties.getInstance(config);
            } else {
                config = "conf/agentd.properties";
                instance = AdvancedProperties.getInstance(config);
            }

        }
        return instance;
    }
}

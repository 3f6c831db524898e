package com.zentario.common.license;

/**
 * 产品软件模式 
 *
 */
public enum ProductMode {
    // 基础版
    BASE,
    // 旗舰版
    ENTERPRISE,
    // 运维版
    OPERATIONAL,
    // 云版
    @Deprecated
    CLOUD;
    
    /**
     * 解析产品模式字符串，获取到对应的枚举值
     * 
     * 方法处理步骤为 
     * 一： 忽略大小写匹配 CLOUD
     * 二： 都无法匹配，则使用默认值  {@link #BASE}
     * 
     * <p>
     * 建议不要使用默认值，这很容易会出现未知错误
     * </p>
     *  
     * @param name
     * @return
     */
    public static ProductMode parse(String name){
    	// Only CLOUD is recognised. A null name or any other string, including ENTERPRISE or
    	// OPERATIONAL, yields BASE.
    	if("CLOUD".equalsIgnoreCase(name)){
    		return CLOUD;
    	}
    	return BASE;
    }
}

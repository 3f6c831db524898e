package com.zentario.common.license;

/**
 * 产品介质类型
 *
 */
public enum ProductMedium {
    // 普通 
    NORMAL,
    // 云平台
    CLOUD;
    
    /**
     * 解析产品介质类型字符串，获取到对应的枚举值
     * 
     * 方法处理步骤为 
     * 一：忽略大小写匹配 CLOUD
     * 二：都无法匹配，则使用默认值  {@link #NORMAL}
     * 
     *  
     * @param name
     * @return
     */
    public static ProductMedium parse(String name){
    	// Calling the method on the literal means a null name gives NORMAL, as does any other
    	// value.
    	if("CLOUD".equalsIgnoreCase(name)){
    		return CLOUD;
    	}
    	return NORMAL;
    }
}

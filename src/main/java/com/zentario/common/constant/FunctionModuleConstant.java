/*
 * String identifiers for the platform's functional modules, each value equal to its constant name.
 * The trailing Chinese notes label each area, for example accounts, projects, compute, network,
 * storage, databases, work-order approval, workflows, operation logs and monitoring plans, and a
 * caller must pass the exact upper-case string.
 */
package com.zentario.common.constant;

public class FunctionModuleConstant {
	public static final String CREATOR = "CREATOR";//账户
    public static final String TEAM = "TEAM";//项目
    public static final String CLOUD_ACCOUNT = "CLOUD_ACCOUNT";//公有云账号
    public static final String HOST = "HOST";//计算
    public static final String NET = "NET";//网络
    /**
     * Despite the name, its note labels this module as resource pricing.
     */
    public static final String RESOURCE_POOL = "RESOURCE_POOL";//资源定价
    /**
     * Its note labels this as storage in general, not only snapshots.
     */
    public static final String DISK_SNAPSHOT = "DISK_SNAPSHOT";//存储
    public static final String DB = "DB";//数据库
    public static final String REMOTEAPP = "REMOTEAPP";//远程应用
    public static final String OSS = "OSS";//对象存储
    public static final String CDN = "CDN";//CDN
    public static final String HOST_TEMPLATE = "HOST_TEMPLATE";//镜像
    public static final String DISK_RESOURCES = "DISK_RESOURCES";//存储资源
    public static final String OPWORK = "OPWORK";//工单审批
    public static final String TASKSCHEDULE = "TASKSCHEDULE";//周期性任务
    public static final String COST = "COST";//成本管理
    public static final String HEALTH = "HEALTH";//健康运维
    public static final String OPS_POLICY = "OPS_POLICY";//运维策略
    public static final String WORKFLOW = "WORKFLOW";//工作流
    public static final String OPERATION_LOG = "OPERATION_LOG";//操作日志
    public static final String MON_PLAN = "MON_PLAN";//监控计划
    public static final String UI = "UI";//运维UI
}

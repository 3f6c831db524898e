/*
 * Callback and service-lookup contract that the desktop layer calls into. It covers device,
 * session and WebSocket consumer lifecycle events, storage-service lookup by disk type, the
 * command permit workflow, file history, role checks and deployment-mode queries, and it inherits
 * NativeSessionCaller and SSHJumpHandler. An implementation is registered through
 * DesktopHandlerFactory.registerHandler and fetched with getHandler; AbstractDesktopHandler
 * supplies defaults. The two transit-ping defaults throw, so only implementations that override
 * them support transit pings.
 */
package com.zentario.desktop.api.handlers;

import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.cache.NativeConsumerRegistrar;
import com.zentario.desktop.api.client.ssh.CheckPermitResult;
import com.zentario.desktop.api.client.ssh.Permit;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.api.consumer.RecordListener;
import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.event.script.ExecuteEvent;
import com.zentario.desktop.api.service.NativeSessionCaller;
import com.zentario.desktop.api.service.SSHJumpHandler;
import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.files.disk.SessionDisk;
import com.zentario.files.oss.OSSService;
import com.zentario.job.JobListener;

import java.util.List;
import java.util.Map;

public interface CloudDesktopHandler extends NativeSessionCaller, SSHJumpHandler {
    void onDeviceConnected(CloudCache cloudCache);

    void onSessionClosed(CloudCache cloudCache, String sessionData);

    void onReloadApp(CloudCache cloudCache);

    /**
     * 汇报脚本的实时状态
     */
    void reportShellStatus(ExecuteEvent event);

    /**
     * 客户端连接
     *
     * @param cache         设备类的缓存管理
     * @param socketConsumer WebSocket客户端的管理类
     */
    void onConsumerOpen(CloudCache cache, WebSocketConsumer socketConsumer);

    /**
     * 客户端关闭
     */
    void onConsumerClosed(CloudCache cloudCache, WebSocketConsumer socketConsumer);

    /**
     * 会话超时
     */
    void onConsumerTimeout(int sessionId, int sessionType);

    /**
     * 会话心跳
     */
    void sessionHeartBeat(int id);

    /**
     * 容量变更后的通知
     */
    void notifyCapacityChanged();

    /**
     * 根据磁盘类型获取CFSService
     */
    CFSService getCFSService(SessionDisk.DiskType diskType, Map<SessionDisk.DiskParam, Object> data);

    /**
     * 获取OSSService
     */
    OSSService getOSSService(String path);

    /**
     * 创建FileJobListener的对象
     */
    JobListener createFileJobListener(String jobType, CloudConsumer customize);

    /**
     * 获取提供能力的VNC信息
     */
    Map getProviderVncConnectionInfo(int extraDataId, boolean writable);

    /**
     * 获取RecordListener的对象
     */
    RecordListener getRecordListener();

    /**
     * 提交指令申请
     */
    Permit applyCmdPermit(int userId, String cmd, int provider, int approver);

    /**
     * 验证用户是否可以运行该指令
     */
    boolean canUserRun(int userId, int deviceId, String cmd);

    CheckPermitResult checkCmdPermitCode(int userId, String code);

    /**
     * 注销指令申请
     */
    void cancelApply(int id);

    /**
     * 触发文件操作记录
     */
    List<String> triggerFileHis(int sessionId, List<DeskFileHisEvent> fileOpers);

    /**
     * 查找启动的客户端
     */
    NativeConsumerRegistrar findNativeConsumerRegistrar(int sessionId);

    /**
     * 验证角色是否分配该权限
     *
     * @param roleId 角色ID
     * @param funcId 权限ID
     */
    boolean checkRoleFunction(int roleId, int funcId, String deviceType);

    /**
     * 判断STunnel客户端是否连接
     */
    boolean isSTunnelConnected();

    /**
     * 判断是否SaaS版
     */
    boolean isSaaS();

    /**
     * 是否运行在网关中
     */
    boolean runInGateway();

    /**
     * Both transit-ping defaults throw RuntimeException, so callers need a registered handler that
     * overrides them.
     */
    default Map<String, String> getTransitPingTarget(String transit) {
        throw new RuntimeException("Not Supported By Default");
    }

    default void reportTransitPing(String identify, Map<String, Integer> result) {
        throw new RuntimeException("Not Supported By Default");
    }

    void requestSshKeyboardInteractive(int sessionId, Map headers);

}

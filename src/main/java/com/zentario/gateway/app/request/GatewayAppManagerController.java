/*
 * Handles app manager requests: it creates, deletes and checks local accounts through
 * AppManagerUtil, checks whether a path is executable, and reacts to a change of service
 * endpoints. Each handler reads its parameters from the request's Dict, and requireString is used
 * for mandatory values. The endpoint handler saves the new endpoints as backups, notifies the
 * gateway startup and schedules a process restart.
 */
package com.zentario.gateway.app.request;

import com.zentario.common.util.Dict;
import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.common.util.StringUtil;
import com.zentario.gateway.Application;
import com.zentario.gateway.app.AppManagerGatewayStartup;
import com.zentario.gateway.app.system.AppSystemInfoProvider;
import com.zentario.gateway.app.util.AppManagerUtil;
import com.zentario.gateway.lifecycle.GatewayCommonController;
import com.zentario.job.DefaultJobService;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Request
public class GatewayAppManagerController extends GatewayCommonController {

    @Autowired
    private AppSystemInfoProvider appSystemInfoProvider;

    @Autowired
    private AppManagerGatewayStartup gatewayStartup;

    @Request("/am/user/add")
    public RequestResult addDomainUser(RequestContext context) {
        RequestResult result = new RequestResult().success();
        Map<String, String> users = new HashMap<String, String>();
        Dict params = context.dict();
        // Defaults to 10 accounts. A count of zero or less skips creation and still returns
        // success, with no users entry.
        int count = params.getAsInteger("count", 10);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Each username is "am" plus 14 random characters, 16 in all, and each password is
                // 24 random characters.
                String username = "am" + StringUtil.randomStr(14);
                String password = StringUtil.randomPasswordStr(24);
                // Only accounts that AppManagerUtil reports as created are returned, so a partial
                // failure yields fewer users than requested, for example 7 of 10.
                if (AppManagerUtil.createUser(username, password)) {
                    users.put(username, password);
                }
            }
            // The request fails only when every attempt failed. Otherwise the users map of
            // username to password is returned as a JSON string.
            if (users.isEmpty()) {
                result.fail("创建用户失败");
            } else {
                result.of("users", JsonUtil.toJson(users));
            }
        }
        return result;
    }

    @Request("/am/user/del")
    public void deleteUser(RequestContext context) {
        Dict params = context.dict();
        // The users parameter must be a JSON array string. This handler returns nothing to the
        // caller.
        List users = JsonUtil.fromJsonAsList(params.requireString("users"));
        AppManagerUtil.removeUser(users);
    }

    @Request("/am/user/change/pass")
    public RequestResult changeUserPassword(RequestContext context) {
        Dict params = context.dict();
        String username = params.requireString("username");
        String password = params.requireString("password");
        String oldPassword = params.requireString("oldPassword");

        // The old password is passed before the new one.
        boolean success = AppManagerUtil.changePassword(username, oldPassword, password);
        return new RequestResult(success);
    }

    @Request("/am/user/check/pass")
    public RequestResult checkUserPass(RequestContext context) {
        Dict params = context.dict();
        String username = params.requireString("username");
        String password = params.requireString("password");

        boolean right = AppManagerUtil.checkWindowsIdentify(username, password);
        return new RequestResult(right);
    }

    @Request("/am/path/check/execute")
    public RequestResult checkIsExecuteFile(RequestContext context) {
        Dict params = context.dict();
        String path = params.requireString("executeFile");

        boolean execute = AppManagerUtil.isExecuteFile(path);
        return new RequestResult(execute);
    }

    /**
     * 服务供应域名发生变化<br>
     * 使用<b>备份</b>的服务供应域名地址进行重新连接
     */
    @Request("/am/host/onProductSiteChanged")
    public RequestResult onProductSiteChanged(RequestContext context) {
        // Endpoints are read as a list straight from the dict. An absent or empty list fails the
        // request before anything is saved or restarted.
        List<String> endpoints = (List<String>) context.dict().get("endpoints");
        if (endpoints == null || endpoints.size() == 0) {
            return new RequestResult().fail("invalid request : endpoints is null");
        }

        // Copied into a new ArrayList, so the saved backups do not share the request's list
        // object.
        endpoints = new ArrayList<>(endpoints);
        this.appSystemInfoProvider.saveBackupEndpoints(endpoints);
        gatewayStartup.onEndpointChanged();
        // The restart is scheduled 30 * 1000 = 30000 ms ahead, so this handler returns its success
        // result before the restart runs.
        DefaultJobService.getInstance().getTimeScheduler().schedule("onProductSiteChangedRestart", new Runnable() {

            @Override
            public void run() {
                Application.restart();
            }

        }, 30 * 1000L);
        return new RequestResult().success();
    }

}

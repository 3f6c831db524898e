package com.zentario.desktop.xrdp;

import com.zentario.desktop.model.BaseEntity;
import com.zentario.desktop.model.DetailedEntity;
import com.zentario.desktop.model.LabeledEntity;
import com.zentario.desktop.model.PostActionEntity;
import com.zentario.desktop.model.UserEntity;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.xrdp.session.ResponseChecker;
import com.zentario.desktop.xrdp.session.XRdpSessionInfo;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.sshd.md.TTeam;
import com.zentario.desktop.api.sshd.md.TUser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthResultFactory {
    private static final Logger log = LoggerFactory.getLogger(AuthResultFactory.class);

    public AuthResultFactory() {
    }

    public BaseEntity authenticate(XRdpSessionInfo request) {
        if (StringUtils2.isAnyEmpty(request.getUserName(), request.getDomain()) ) {
            return new DetailedEntity(null, request.getUserName(), request.getDomain());
        }
        Map options = new HashMap();
        if (!StringUtils2.isEmpty(request.getPassword())) {
            options.put("clientIP", request.getPassword());
        }
        options.put("mayPU", true);
        options.put("winJump", true);
        Map resultMap = DesktopHandlerFactory.getHandler().authIdentity(request.getUserName(), request.getDomain(), options);
        return buildResult(resultMap);
    }

    public BaseEntity authenticateNative(Map nativeAuth, Map extras, XRdpSessionInfo request) {
        try {
            String seed = "nt" + StringUtils2.randomString(16);
            String second = StringUtils2.randomString(16);
            String token = seed + second;
            Map meta = new HashMap();
            if (!StringUtils2.isEmpty(request.getPassword())) {
                extras.put("clientIP", request.getPassword());
            }
            if (extras != null) {
                meta.putAll(extras);
            }
            meta.put("nativeAuth", JsonUtils.toJsonValue(nativeAuth));
            Map resultMap = DesktopHandlerFactory.getHandler().authIdentity(AuthMethod.PASSWORD, seed, second, meta);
            return buildResult(resultMap);
        }catch (Throwable t) {
            log.error("", t);
            return new LabeledEntity(1, StringUtils2.concat(t.getMessage(), t.getClass().getSimpleName()));
        }
    }

    private static Type TEAM_LIST_TYPE = new TypeToken<List<TTeam>>(){}.getType();
    private static Type TFA_LIST_TYPE = new TypeToken<List<Map<String, Object>>>(){}.getType();
    private BaseEntity buildResult(Map resultMap) {
        String msg = (String)resultMap.get("msg");
        if (!ResponseChecker.isSuccess(resultMap) || !StringUtils2.isEmpty(msg)) {
            String responseText = StringUtils2.concat(msg, "auth identify failed");
            return new LabeledEntity(1, responseText);
        }
        String token = (String)resultMap.get("token");
        BaseEntity result;
        if (resultMap.containsKey("teams") && resultMap.containsKey("user")) {
            TUser user =JsonUtils.fromJsonOrNull(resultMap.get("user").toString(), TUser.class);
            List<TTeam> teams = JsonUtils.fromJsonOrNull(resultMap.get("teams").toString(), TEAM_LIST_TYPE);
            UserEntity userEntity = new UserEntity(token, user, teams);
            if (resultMap.containsKey("postAction_tfa")) {
                userEntity.setTfaData(JsonUtils.fromJsonOrNull((String)resultMap.get("postAction_tfa"), TFA_LIST_TYPE));
            }
            if (resultMap.containsKey("config")) {
                userEntity.setToken((String)resultMap.get("config"));
            }
            result = userEntity;
        }else {
            PostActionEntity postActionEntity = new PostActionEntity(token);
            postActionEntity.fromMap(resultMap);
            result = postActionEntity;
        }

        return result;
    }

}

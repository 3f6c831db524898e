/*
 * Describes a session's client as a device type plus a render type, defaulting to PC and HTML5.
 * The String constructor and setters resolve names through byName, so they replace these defaults
 * with whatever byName returns.
 */
package com.zentario.desktop.api.vo;

import com.zentario.desktop.api.constant.DeviceType;
import com.zentario.desktop.api.constant.RenderType;

public class ClientInfo {

    private DeviceType deviceType = DeviceType.PC;
    private RenderType renderType = RenderType.HTML5;

    public ClientInfo(){}

    /**
     * Stores the arguments as given, with no null check, so either default can be cleared.
     */
    public ClientInfo(DeviceType deviceType, RenderType renderType) {
        this.deviceType = deviceType;
        this.renderType = renderType;
    }

    public ClientInfo(String deviceTypeName, String renderTypeName){
        this.deviceType = DeviceType.byName(deviceTypeName);
        this.renderType = RenderType.byName(renderTypeName);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceType(String name) {
        this.deviceType = DeviceType.byName(name);
    }

    public RenderType getRenderType() {
        return renderType;
    }

    public void setRenderType(RenderType renderType) {
        this.renderType = renderType;
    }

    public void setRenderType(String name) {
        this.renderType = RenderType.byName(name);
    }

    @Override
    public String toString() {
        // Output looks like ClientInfo{deviceType=..., renderType=...}, each value printed through
        // its own toString.
        final StringBuilder sb = new StringBuilder("ClientInfo{");
        sb.append("deviceType=").append(deviceType);
        sb.append(", renderType=").append(renderType);
        sb.append('}');
        return sb.toString();
    }
}

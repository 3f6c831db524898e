/*
 * Pairs the key-frame list with the command history list. Both are null until set, and the setters
 * store the given lists by reference.
 */
package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.api.vo.DeskCommandHis;

import java.util.List;

public class MetaSummaryInfo {

    private List<KeyFrameInfo> keyFrameInfos;
    private List<DeskCommandHis> commandHisList;

    public List<KeyFrameInfo> getKeyFrameInfos() {
        return keyFrameInfos;
    }

    public void setKeyFrameInfos(List<KeyFrameInfo> keyFrameInfos) {
        this.keyFrameInfos = keyFrameInfos;
    }

    public List<DeskCommandHis> getCommandHisList() {
        return commandHisList;
    }

    public void setCommandHisList(List<DeskCommandHis> commandHisList) {
        this.commandHisList = commandHisList;
    }
}

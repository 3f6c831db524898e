package com.zentario.desktop.api.record;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.cache.DesktopCommandRenderer;

import java.util.List;

/**
 * 关键帧生成器接口
 * 负责处理远程桌面的显示命令并生成关键帧（位图快照）
 */
public interface KeyFrameGenerator {

    /**
     * 处理一条显示命令
     * 
     * @param command 要处理的显示命令
     * @return 处理结果
     * @throws Exception 如果命令处理失败
     */
    boolean processCommand(Command command) throws Exception;

    /**
     * 创建关键帧
     * 
     * @return 新创建的关键帧对象
     */
    KeyFrame createKeyFrame();

    /**
     * 清空生成器状态
     */
    void clear();

    /**
     * 获取生成器名称
     * 
     * @return 用于标识生成器的名字
     */
    String getName();

    /**
     * 获取此生成器使用的命令渲染器实现
     * 
     * @return 命令渲染器实现对象
     */
    DesktopCommandRenderer getCommandRendererImpl();

    /**
     * 关键帧接口
     * 表示某一时刻的画面快照
     *
     */
    interface KeyFrame {

        /** 索引型关键帧 */
        int TYPE_INDEXED = 0x01;

        /** SSH协议关键帧 */
        int TYPE_SSH = 0x02;

        /**
         * 获取关键帧ID
         * 
         * @return 关键帧的ID
         */
        int getId();

        /**
         * 获取此关键帧在命令流中的位置
         * 
         * @return 命令索引位置
         */
        long getCmdIndex();

        /**
         * 获取关键帧的时间戳
         * 
         * @return 时间戳
         */
        long getTime();

        /**
         * 获取关键帧类型
         * 
         * @return 关键帧类型（TYPE_INDEXED或TYPE_SSH）
         */
        int getType();

        /**
         * 获取内部存储的节点数量
         * 
         * @return 节点数量
         */
        int getNodeCount();

        /**
         * 获取内部存储的所有节点
         * 
         * @return 节点列表
         */
        List getNodes();

        /**
         * 获取关键帧画面宽度
         * 
         * @return 宽度（像素）
         */
        int getWidth();

        /**
         * 获取关键帧画面高度
         * 
         * @return 高度（像素）
         */
        int getHeight();

        /**
         * 获取数据大小
         * 
         * @return 数据字节数
         */
        int getDataLen();

        /**
         * 释放关键帧内部资源
         */
        void free();
    } // end of public interface KeyFrame

} // end of public interface KeyFrameGenerator

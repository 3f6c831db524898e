/*
 * Names the stages a command passes through, from receipt and preprocessing through dispatch to
 * consumer send and acknowledgement, ending with END.
 */
package com.zentario.desktop.profiler.checkpoint;

public enum CommandStage {

    RECEIVED, // 从rdp层收到
    CREATE, // create实际创建的时间
    CLIENT_QUEUE, // 客户端发送指令队列

    PREPROC, // 预处理阶段

    DISPATCH_START,
    DISPATCH_LIMIT, // 限制了分发速度
    DISPATCH_PREQUEUE,
    DISPATCH_QUEUE,

    CONSUMER_REQUEST,
    CONSUMER_PREFEED,
    CONSUMER_FEED,
    CONSUMER_SENT, // consumer发送数据的时间记录
    CONSUMER_ACK, // consumer收到的确认时间

    END;
}

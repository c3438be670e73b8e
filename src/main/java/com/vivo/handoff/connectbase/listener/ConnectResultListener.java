package com.vivo.handoff.connectbase.listener;

/**
 * 设备连接结果监听标记接口
 */
public interface ConnectResultListener {
}

package com.pingan.pad.skyeye.data.core;

/**
 * 事件忽略策略
 */
public enum IgnorePolicy {

    /**
     * 忽略自身
     */
    IGNORE_SELF,

    /**
     * 忽略子节点
     */
    IGNORE_CHILD,

    /**
     * 全部忽略
     */
    IGNORE_ALL

}

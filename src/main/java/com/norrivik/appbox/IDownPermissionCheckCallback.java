package com.norrivik.appbox;

/**
 * 下载前的权限检查回调
 */
public interface IDownPermissionCheckCallback {
    /**
     * 返回 true 时开始下载
     */
    boolean onPermissionCheck();
}

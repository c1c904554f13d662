/*
 * Callback interface with one request method that takes no arguments.
 */
package com.norrivik.appbox.utils;

public interface IRequestInstallCallback {
    void request();
}

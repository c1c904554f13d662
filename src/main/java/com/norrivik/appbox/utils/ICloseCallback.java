/*
 * Callback interface with one close method that takes no arguments.
 */
package com.norrivik.appbox.utils;

public interface ICloseCallback {
    void close();
}

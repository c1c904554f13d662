/*
 * Subclasses the support-library FileProvider without changes, giving AppBox its own provider
 * class.
 */
package com.norrivik.appbox;

import android.support.v4.content.FileProvider;

public class AppBoxFileProvider extends FileProvider {
}

/*
 * Adds a FileProvider subclass with no behaviour of its own.
 */
package com.veltedor.MyAppAPI.Managers.ShareManager;

import android.support.v4.content.FileProvider;

public class ShareFileProvider extends FileProvider { }

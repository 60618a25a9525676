/*
 * Inherits all behaviour from the androidx FileProvider unchanged and only supplies a separate
 * provider class name.
 */
package com.draronia.custom.webview;

import androidx.core.content.FileProvider;

public class RNCWebViewFileProvider extends FileProvider {
}

/*
 * Subclasses androidx FileProvider without changes, giving share code its own provider class.
 */
package com.obravan.plugins.share.provider;

import androidx.core.content.FileProvider;

public class UMShareFileProvider extends FileProvider
{
}

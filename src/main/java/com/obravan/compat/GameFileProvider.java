package com.obravan.compat;

import androidx.core.content.FileProvider;

/**
 * Empty subclass of FileProvider, giving the package its own provider class.
 */
public class GameFileProvider extends FileProvider {
}

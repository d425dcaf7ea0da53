package com.obravan.permission;

import com.obravan.compat.GameFileProvider;

/**
 * Subclass exists so the manifest can declare a provider under this package name; getFileUri
 * resolves URIs through it with the authority "<package>.file.path.share".
 */
public class FileProvider extends GameFileProvider {
}

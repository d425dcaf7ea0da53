/*
 * Subclasses the AndroidX FileProvider unchanged, giving this package its own provider class.
 */
package com.obravan.permission;

public class FileProvider extends androidx.core.content.FileProvider {
}

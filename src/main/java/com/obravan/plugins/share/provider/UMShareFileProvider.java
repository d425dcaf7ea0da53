package com.obravan.plugins.share.provider;

import com.obravan.compat.GameFileProvider;

/**
 * Empty subclass so the share file provider gets its own class. Its authority must match the
 * ".umsharefileprovider" suffix set in UMengShareProvider.
 */
public class UMShareFileProvider extends GameFileProvider
{
}

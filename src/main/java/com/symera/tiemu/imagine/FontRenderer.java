package com.symera.tiemu.imagine;

/**
 * Text renderer the native host asks BaseActivity for. The host draws no text through it, so it
 * has no members.
 */
public final class FontRenderer
{
}

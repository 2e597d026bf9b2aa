// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.text;

/** A movie font; the stand-in writes no texts, so it holds no glyphs. */
public class Font
{
}

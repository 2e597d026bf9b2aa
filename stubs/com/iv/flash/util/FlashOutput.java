// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.util;

import java.io.ByteArrayOutputStream;

/**
 * Bytes of a movie being written: little-endian words and bit fields, as SWF lays them out.
 */
public class FlashOutput extends ByteArrayOutputStream
{
	int bits, nbits;

	public byte[] getBuf()
	{
		return buf;
	}

	public int getSize()
	{
		return count;
	}

	public void writeWord(int v)
	{
		flushBits();
		write(v);
		write(v >> 8);
	}

	/** Writes the low n bits of v, highest first. */
	public void writeBits(int v, int n)
	{
		for (int i = n - 1; i >= 0; i--)
		{
			bits = bits << 1 | (v >> i & 1);
			if (++nbits == 8)
			{
				write(bits);
				bits = nbits = 0;
			}
		}
	}

	/** Pads the bit field written last to a whole byte. */
	public void flushBits()
	{
		if (nbits > 0)
			writeBits(0, 8 - nbits);
	}

	/** Bits that hold v as a signed number. */
	public static int signedBits(int v)
	{
		return 33 - Integer.numberOfLeadingZeros(v < 0 ? ~v : v);
	}

	/** Writes a tag with the bytes of body. */
	public void writeTag(int code, FlashOutput body)
	{
		body.flushBits();
		if (body.count < 63)
			writeWord(code << 6 | body.count);
		else
		{
			writeWord(code << 6 | 63);
			writeWord(body.count);
			writeWord(body.count >> 16);
		}
		write(body.buf, 0, body.count);
	}
}

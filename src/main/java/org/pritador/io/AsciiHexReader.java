package org.pritador.io;

import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads hex text, such as "48523404", as bytes: every two hex digits make one
 * byte. mark and reset go to the underlying reader.
 */
public class AsciiHexReader extends FilterReader
{

	public AsciiHexReader(Reader in)
	{
		super(in);
	}

	/**
	 * @return the next two hex digits as a byte from 0 to 255
	 * @throws EOFException if fewer than two characters are left
	 */
	public int readUnsignedByte() throws IOException
	{
		int hi = in.read();
		int lo = in.read();
		if (hi < 0 || lo < 0) {
			throw new EOFException();
		}
		return Character.digit((char) hi, 16) * 16 + Character.digit((char) lo, 16);
	}

	/**
	 * @return the next byte as a char, e.g. "48" gives 'H'
	 * @throws EOFException if fewer than two characters are left
	 */
	public char readChar() throws IOException
	{
		return (char) readUnsignedByte();
	}
}

/*
 * Writes and reads unsigned 32-bit values as big-endian groups of seven bits, with the high bit
 * set on every byte except the last.
 */
package com.lornera.android.secure;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class VariableLengthQuantity
{
	public static void writeUnsignedInt( long inData, ByteBuffer dest )
	{
		if ( inData < 0 || inData > 4294967295L )
		{
			throw new IllegalArgumentException( "Value out of range for unsigned integer: " + inData );
		}
		int bitsRequired = 64 - Long.numberOfLeadingZeros( inData );
		// Rounds the bit count up to whole 7-bit groups. For example, 300 needs 9 bits, and
		// (9+6)/7 gives 2 bytes, written as 0x82 0x2C.
		int bytesRequired = ( bitsRequired + 6 ) / 7;
		// Zero has no significant bits, so it is forced to the single byte 0x00.
		if ( bytesRequired == 0 )
		{
			bytesRequired = 1;
		}
		// The space check comes before any put, so a short buffer gets no partial write.
		if ( dest.remaining() < bytesRequired )
		{
			throw new BufferOverflowException();
		}
		for ( int i = 0; i < bytesRequired; i++ )
		{
			byte b = (byte) ( ( inData >> ( ( bytesRequired - ( i + 1 ) ) * 7 ) ) & 0x7F );
			if ( i != ( bytesRequired - 1 ) )
			{
				b = (byte) ( b | 0x80 );
			}
			dest.put( b );
		}
	}

	public static long readUnsignedInt( ByteBuffer src )
	{
		long rv = 0;
		boolean cont;
		int numBytes = 0;
		do
		{
			if ( !src.hasRemaining() )
				throw new BufferUnderflowException();
			int readByte = src.get();
			rv <<= 7;
			rv |= readByte & 0x7F;
			cont = ( ( readByte & 0x80 ) != 0 );
			numBytes++;
			// Thirty-two bits need at most five bytes, so a fifth byte that still has its
			// continuation bit set is rejected.
			if ( cont && ( numBytes == 5 ) )
			{
				throw new IllegalStateException( "Data in src buffer is not a valid unsigned int" );
			}
		}
		while ( cont );
		// Five groups can hold 35 bits, so the decoded value is checked against the 32-bit limit
		// again.
		if ( rv > 4294967295L )
		{
			throw new IllegalStateException( "Value is larger than we currently support" );
		}
		return rv;
	}
}

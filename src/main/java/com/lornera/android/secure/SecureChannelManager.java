package com.lornera.android.secure;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Keeps four 1 KiB buffers in write mode, where position is the count of bytes held. Each read
 * flips a buffer, drains it, then compacts it back to write mode so any unread bytes move to the
 * front.
 */
public class SecureChannelManager
{
	private static final String TAG = SecureChannelManager.class.getSimpleName();
	private Secure mEngine = null;
	/**
	 * Each buffer holds at most 1024 bytes. A put that does not fit throws
	 * BufferOverflowException.
	 */
	private final ByteBuffer mMeToIotDeviceApp = ByteBuffer.allocate( 1024 * 1 );
	private final ByteBuffer mMeToIotDeviceNet = ByteBuffer.allocate( 1024 * 1 );
	private final ByteBuffer mIotDeviceToMeNet = ByteBuffer.allocate( 1024 * 1 );
	private final ByteBuffer mIotDeviceToMeApp = ByteBuffer.allocate( 1024 * 1 );

	public void init( boolean server, byte[] inKey )  throws Exception
	{
		mEngine = new Secure( server, inKey );
		mEngine.init();
		if ( !server )
		{
			// Initiator starts this off
			this.mEngine.getWrapped( mMeToIotDeviceNet );
		}
	}

	public boolean handshakeDone()
	{
		return mEngine.handshakeDone();
	}

	/**
	 * Do we have any bytes from me to send to door?
	 */
	public boolean hasNetDataToIotDevice()
	{
		boolean hasData = mMeToIotDeviceNet.position() > 0;
		return hasData;
	}

	/**
	 * Do we have any clear text bytes from door?
	 */
	public boolean hasAppDataFromIotDevice()
	{
		boolean hasData = mIotDeviceToMeApp.position() > 0;
		return hasData;
	}

	/**
	 * Get clear text bytes that came from the door.
	 */
	public byte[] getAppDataFromIotDevice()
	{
		// The count is read before flip because, in write mode, position is the fill level.
		int count = mIotDeviceToMeApp.position();
		mIotDeviceToMeApp.flip();
		byte[] bytes = new byte[count];
		mIotDeviceToMeApp.get( bytes );
		// Can't clear
		mIotDeviceToMeApp.compact();
		return bytes;
	}

	/**
	 * Get wrapped bytes that are waiting to be sent to the door
	 */
	public byte[] getNetDataToIotDevice()
	{
		mMeToIotDeviceNet.flip();
		// Can't clear
		byte[] bytes = new byte[mMeToIotDeviceNet.limit()];
		mMeToIotDeviceNet.get( bytes );
		mMeToIotDeviceNet.compact();
		return bytes;
	}

	public void addAppDataToIotDevice( byte[] data ) throws Exception
	{
		addAppDataToIotDevice( data, 0, data.length );
	}

	/**
	 * This hides the double wrap of first ByteBuffer to the second ByteBuffer
	 * 
	 * @throws Exception
	 */
	private void wrapAppData() throws Exception
	{
		mMeToIotDeviceApp.flip();
		Log.i( TAG, "calling wrap(" + mMeToIotDeviceApp + ")" );
		SecureStatusEnum sse = mEngine.wrap( mMeToIotDeviceApp );
		Log.i( TAG, "after wrap (" + mMeToIotDeviceApp + "): " + sse.name() );
		// NEED_WRITE also leaves wrapped output to collect. Other non-fatal statuses only compact,
		// so unconsumed clear text stays queued until a later handshake pass wraps it.
		if ( sse == SecureStatusEnum.SECURE_ERROR_NEED_WRITE || sse == SecureStatusEnum.SECURE_ERROR_NONE )
		{
			// This wrapped data is already encrypted
			int wcnt = mEngine.getWrapped( mMeToIotDeviceNet );
			Log.i( TAG, "Wrapped bytes available: " + wcnt );
		}
		else if ( sse == SecureStatusEnum.SECURE_ERROR_FATAL )
		{
			throw new Exception( "error wrapping data" );
		}
		// Once we wrap something then we remove the wrapped data from the
		// queue/buffer.
		mMeToIotDeviceApp.compact();
	}

	public void addAppDataToIotDevice( byte[] data, int offset, int length ) throws Exception
	{
		mMeToIotDeviceApp.put( data, offset, length );
		wrapAppData();
	}

	public void consumeNetDataFromIotDevice( byte[] data ) throws Exception
	{
		consumeNetDataFromIotDevice( data, 0, data.length );
	}

	/**
	 * Take data from the network and transform it to clear text
	 * 
	 * @param data
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void consumeNetDataFromIotDevice( byte[] data, int offset, int length ) throws Exception
	{
		mIotDeviceToMeNet.put( data, offset, length );

		do
		{
			// Flip before unwrap and compact after, so a partial record stays at the front and
			// waits for the next put.
			mIotDeviceToMeNet.flip();
			Log.i( TAG, "calling unwrap(" + mIotDeviceToMeNet + ")" );
			SecureStatusEnum sse = mEngine.unwrap( mIotDeviceToMeNet );
			mIotDeviceToMeNet.compact();
			Log.i( TAG, "after unwrap(" + mIotDeviceToMeNet + "): status=" + sse );
			// Clear text is collected only on a NONE status with bytes available.
			if ( sse == SecureStatusEnum.SECURE_ERROR_NONE && mEngine.getUnwrappedCountAvail() > 0 )
			{
				int cnt = mEngine.getUnwrapped( mIotDeviceToMeApp );
				Log.i( TAG, "We have " + cnt + " clear text bytes available from peer" );
			}
			else if ( sse == SecureStatusEnum.SECURE_ERROR_NEED_WRITE )
			{
				// The server end's handshake reply is ready to go out
				mEngine.getWrapped( mMeToIotDeviceNet );
			}
			else if ( sse == SecureStatusEnum.SECURE_ERROR_FATAL )
			{
				throw new Exception( "Fatal error" );
			}
		}
		while ( mIotDeviceToMeNet.position() > 0 );
		// This might be a handshake case - we go from encrypted byte data to
		// wrap things that were waiting in the first ByteBuffer for the
		// handshake to complete
		if ( mMeToIotDeviceApp.position() > 0 )
		{
			Log.i( TAG, "wrapping pending app data to door" );
			wrapAppData();
		}
	}
}

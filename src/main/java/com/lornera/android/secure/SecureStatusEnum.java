/*
 * Gives each secure-engine status a fixed integer code: zero for no error, negative values
 * otherwise.
 */
package com.lornera.android.secure;

public enum SecureStatusEnum
{
	SECURE_ERROR_NONE(0),
	SECURE_ERROR_NEED_WRITE(-225),
	SECURE_ERROR_NEED_UNWRAP(-226),
	SECURE_ERROR_NEED_READ(-227),
	SECURE_ERROR_FATAL(-1),
	;

	private final int _code;

	private SecureStatusEnum( int code )
	{
		_code = code;
	}

	public int getCode()
	{
		return _code;
	}
}

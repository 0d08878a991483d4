package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's dialog error: a Throwable with a message.
 */
public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}

package com.playhaven.src.common;

/**
 * Stand-in for the Playhaven ad SDK's settings; an ad service is not rebuilt.
 */
public class PHConfig
{
	public static String token;
	public static String secret;
}

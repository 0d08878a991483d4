package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an analytics SDK internal: a target that hears the values set on its keys.
 */
class fq
{
	final Map<String, Object> mHeard = new HashMap<String, Object>();

	void a(String key, Object value)
	{
		mHeard.put(key, value);
	}
}

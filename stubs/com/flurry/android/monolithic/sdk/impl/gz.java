package com.flurry.android.monolithic.sdk.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an analytics SDK internal: the owner keeps values by key and tells the targets
 * registered for a key when its value is set.
 */
class gz
{
	final Map<String, Object> mValues = new HashMap<String, Object>();
	private final Map<String, List<fq>> mTargets = new HashMap<String, List<fq>>();

	static void access$100(gz owner, fq target, String key)
	{
		owner.mTargets.computeIfAbsent(key, k -> new ArrayList<fq>()).add(target);
	}

	void a(String key, Object value)
	{
		mValues.put(key, value);
		for (fq target : mTargets.getOrDefault(key, new ArrayList<fq>()))
		{
			target.a(key, value);
		}
	}
}

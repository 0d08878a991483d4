package com.flurry.android.monolithic.sdk.impl;

/**
 * Stand-in for an analytics SDK internal: an operation run on a target.
 */
interface fr
{
	void a(fq target) throws Exception;
}

/*
 * Builds an ha from a gz owner, the key "session" and 42L, calls a with an fq, and expects 42L
 * under that key in both the owner's mValues and the target's mHeard.
 */
package com.flurry.android.monolithic.sdk.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class haTest
{
	@Test
	public void handsTheTargetTheKeyThenSetsTheValue() throws Exception
	{
		gz owner = new gz();
		fq target = new fq();

		new ha(owner, "session", 42L).a(target);

		assertEquals(42L, owner.mValues.get("session"));
		assertEquals(42L, target.mHeard.get("session"));
	}
}

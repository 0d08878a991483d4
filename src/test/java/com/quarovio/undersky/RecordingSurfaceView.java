/*
 * Replaces Robolectric's SurfaceView shadow so that each view hands out one Holder, from getHolder
 * for the view's own code and from getFakeSurfaceHolder for a test. A test can therefore read back
 * the fixed size the view set and get the same Surface each time.
 */
package com.quarovio.undersky;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's fake surface holder, which drops the fixed size and has no surface, made to keep
 * the fixed size and hand out a surface. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class RecordingSurfaceView extends ShadowSurfaceView
{
	public static class Holder extends FakeSurfaceHolder
	{
		int mFixedWidth;
		int mFixedHeight;
		/**
		 * Built once for each holder, so every getSurface call returns the same Surface.
		 */
		final Surface mSurface = new Surface(new SurfaceTexture(false));

		@Override
		public void setFixedSize(int width, int height)
		{
			// The size is only stored here; nothing in this method resizes the Surface or calls
			// holder callbacks.
			mFixedWidth = width;
			mFixedHeight = height;
		}

		@Override
		public Surface getSurface()
		{
			return mSurface;
		}
	}

	private final Holder mHolder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder()
	{
		return mHolder;
	}

	@Override
	public Holder getFakeSurfaceHolder()
	{
		return mHolder;
	}
}

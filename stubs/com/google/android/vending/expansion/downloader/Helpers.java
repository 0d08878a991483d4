package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the expansion-file library's helpers, which no registry serves. The expansion file
 * is "main." or "patch.", the version code, the package name and ".obb", in Android/obb/<package>/
 * under the shared storage directory.
 */
public class Helpers
{
	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context context, String fileName)
	{
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
		return new File(folder, fileName).getPath();
	}
}

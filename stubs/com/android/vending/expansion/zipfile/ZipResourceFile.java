/*
 * Stand-in for the expansion-file zip reader, which no registry serves: it hands on to java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
	public static final class ZipEntryRO
	{
		public final File mFile;
		public final String mFileName;
		public final long mCRC32;

		ZipEntryRO(File file, ZipEntry entry)
		{
			mFile = file;
			mFileName = entry.getName();
			mCRC32 = entry.getCrc();
		}
	}

	private final File mFile;
	private final ZipFile mZip;

	public ZipResourceFile(String zipFileName) throws IOException
	{
		mFile = new File(zipFileName);
		mZip = new ZipFile(mFile);
	}

	public ZipEntryRO[] getAllEntries()
	{
		ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		// Lists every entry in file order; the expansion library keeps one per name, in a hash
		// map.
		for (Enumeration<? extends ZipEntry> e = mZip.entries(); e.hasMoreElements();)
			entries.add(new ZipEntryRO(mFile, e.nextElement()));
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	public InputStream getInputStream(String assetPath) throws IOException
	{
		ZipEntry entry = mZip.getEntry(assetPath);
		return entry == null ? null : mZip.getInputStream(entry);
	}
}

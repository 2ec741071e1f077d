/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves:
 * a download's progress as the service reports it.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Not Parcelable, unlike the library's class.
 */
public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}

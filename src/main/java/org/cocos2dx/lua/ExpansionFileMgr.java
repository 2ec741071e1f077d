/*
 * Runs the APK expansion file flow for the engine through one shared instance. CheckUpdate decides
 * whether the files are already unpacked, already downloaded, or must be fetched by
 * FileDownloaderService. Download callbacks from the library update the state and progress fields
 * that the static Get methods hand to the engine, and a completed download starts UnZip. UnZip
 * extracts the zip on a background thread into the app files directory and writes a marker file so
 * later checks skip the work. SetActivity and SetFileInfo must be called before CheckUpdate, and
 * the activity must forward onResume and onStop so the download stub connects.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExpansionFileMgr implements IDownloaderClient
{
	/**
	 * Assigned by both the constructor and GetInstance, so the static engine calls and the
	 * callbacks all share one instance.
	 */
	private static ExpansionFileMgr mIns = null;
	private final String TAG = "ExpansionFileMgr";
	
	//当前版本
	private int mFileVersion;
	
	//当前扩展包大小
	private int mFileLen;

	//当前下载状态
	private int mState = 4;
	
	//是否开始解压
	private int mUnZipState = 0;
	
	//当前context
	private Activity mActivity = null;
	
	//下载对象
	private IStub mDownloaderClientStub;
	
	//状态更新对象
	private IDownloaderService mRemoteService;
	
	//当前下载进度
	private long mOverallTotal;
	/**
	 * These fields and mOverallTotal are overwritten on each onDownloadProgress call and read by
	 * the static getters; they stay zero until the first progress report.
	 */
	private long mOverallProgress;
	private long mTimeRemaining;
	private float mCurrentSpeed;
	
	//是否解压完成签名
	private final String mExpansionFileSign = "ExpansionDone";
	
	//是否下载完的资源在根目录下的签名
	private final String mResCompleteSign = "srcComplete";
	
    private ExpansionFileMgr()
    { 
    	mIns = this;
    }
    
    public static ExpansionFileMgr GetInstance() //本单例的全局访问点
    {
    	if(null == mIns)
    		mIns = new ExpansionFileMgr();
    	return mIns;
    }
    
    public void SetActivity(Activity activity)
    {
    	mActivity = activity;
    }
    
    public void SetFileInfo(int fileLen, int fileVersion)
    {
    	mFileLen = fileLen;
    	mFileVersion = fileVersion;
    }
   
    //引擎调用接口
    public static void CheckUpdate()
    {
    	GetInstance().CheckUpdateImp();
    }
    
    //关键逻辑
    private void CheckUpdateImp()
	{
    	Log.d(TAG, "CheckUpdate");
    	// The marker is checked first, so an install that is already unpacked reports unzip state
    	// 2 without starting an extraction thread.
    	if(IsExpansionFileUnzipOk())
    	{
			//文件已下载，解压完毕
    		mState = IDownloaderClient.STATE_COMPLETED;
    		mUnZipState = 2;
		} 
    	else if (expansionFilesDelivered())
    	{
    		//文件已下载，需要解压
    		mState = IDownloaderClient.STATE_COMPLETED;
			// UnZip sets mUnZipState to 1 while its thread runs; the engine polls GetUnZipState
			// until it sees 2.
			UnZip();
		}
		else 
		{
			Log.d(TAG, "Try to down load expansion file");
			Intent launchIntent = mActivity.getIntent();
			// Built from the launching intent's action and categories so that tapping the download
			// notification reopens this activity; CLEAR_TOP clears any activities above it.
			Intent intentToLaunchThisActivityFromNotification = 
						new Intent(mActivity, mActivity.getClass());
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	
			if (launchIntent.getCategories() != null) 
			{
				for (String category : launchIntent.getCategories())
				{
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}
	
			PendingIntent pendingIntent =
					PendingIntent.getActivity(mActivity, 0, 
							intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
			
			//剩下的事转给下载服务组件做
			try
			{
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, pendingIntent,
						FileDownloaderService.class);
				// A nonzero result means the library started the service, so a client stub is
				// created; it receives callbacks only after onResume connects it.
				if(0 != startResult)
				{
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FileDownloaderService.class);
				}
				else //客户端和本地数据已经一致
				{
					mState = 0;
					Log.d(TAG, "try To download expasion file failed!");
				}
				
			}catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}
    
    //判断是否解压完毕
    private boolean IsExpansionFileUnzipOk()
    {
		String srcDir = mActivity.getFilesDir().getAbsolutePath() + "/";
		File fESign = new File(srcDir + mExpansionFileSign);
		return fESign.exists();
    }
    
   //判断是否已经下载完毕
    private boolean expansionFilesDelivered()
    {
		String srcDir = mActivity.getFilesDir().getAbsolutePath() + "/";
		File fSrcComplete = new File(srcDir + mResCompleteSign);
		// The srcComplete marker counts as delivered even when the zip itself is absent.
		if(fSrcComplete.exists())
		{
			return true;
		}
		
		String fileName = Helpers.getExpansionAPKFileName(mActivity, true, mFileVersion);
		// Otherwise the main expansion file for mFileVersion must exist with the size mFileLen; a
		// size mismatch counts as not delivered.
		if(Helpers.doesFileExist(mActivity, fileName, mFileLen, true))
		{
			return true;
		}
		return false;
	}
    
    //下载过程函数回调
	@Override
	public void onServiceConnected(Messenger m) 
	{
		// Depends on mDownloaderClientStub created in CheckUpdateImp; handing its messenger to the
		// service routes state and progress reports back to this object.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) 
	{
		mState = newState;
		Log.d(TAG, "State Change To: " + newState);
		// Completion starts extraction here; UnZip ignores the call if extraction has already
		// started or finished.
		if(mState == IDownloaderClient.STATE_COMPLETED)
		{
			UnZip();
		}
		else
		if(newState == 16)
		{
			//关闭下载链接
			mDownloaderClientStub.disconnect(mActivity);
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		mOverallTotal = progress.mOverallTotal;
		mOverallProgress = progress.mOverallProgress;
		mTimeRemaining = progress.mTimeRemaining;
		mCurrentSpeed = progress.mCurrentSpeed;
		Log.d(TAG, "Total :" + mOverallTotal + " Progress:" + mOverallProgress +
				" Time Remain:" + mTimeRemaining + " Current Speed:" + mCurrentSpeed);
		
	}
	
    public void onResume() 
	{
		if ( null != mDownloaderClientStub )
        {
            mDownloaderClientStub.connect(mActivity);
        }
    }

    public void onStop() 
	{
		if ( null != mDownloaderClientStub )
        {
            mDownloaderClientStub.disconnect(mActivity);
        }
    }
    
    //引擎查询下载接口
    public static int GetTotal()
    {
    	// The cast keeps only the low 32 bits, so byte counts above Integer.MAX_VALUE wrap around.
    	return (int)GetInstance().mOverallTotal;
    }
    
    public static int GetProgress()
    {
    	return (int)GetInstance().mOverallProgress;
    }
    
    public static int GetTimeRemain()
    {
    	return (int)GetInstance().mTimeRemaining;
    }
    
    public static float GetCurSpeed()
    {
    	return GetInstance().mCurrentSpeed;
    }
    
    public static int GetState()
    {
    	return GetInstance().mState;
    }
    
    public static int GetUnZipState() 
    {
    	return GetInstance().mUnZipState;
    }
    
    //解压函数
    public static void UnZip()
    {
    	ExpansionFileMgr.GetInstance();
    	// State 0 means not started or failed. Setting 1 before the thread starts means repeated
    	// calls from CheckUpdateImp and onDownloadStateChanged start only one extraction.
    	if(mIns.mUnZipState == 0)
    	{
    		mIns.mUnZipState = 1;
    		new Thread(new Runnable() {
    			  public void run() {
    				  mIns.UnZipImp();
    			  }
    		}).start();
    	}
    }
    
    private void UnZipImp()
    {		
    	// A present marker means an earlier run finished, so nothing is extracted again.
    	if(IsExpansionFileUnzipOk())
    	{
    		Log.d(TAG, "zip file was unziped!");
    	}
    	else
    	{
    		Log.d(TAG, "UnZip Begin");
    		String fileName = Helpers.getExpansionAPKFileName(mActivity, true, mFileVersion);
    		String fPath = Helpers.generateSaveFileName(mActivity, fileName);
    		Log.d(TAG, "expansion file name: " + fileName + " path: " + fPath);
    		// The srcComplete marker is not enough here: the zip itself must exist with size
    		// mFileLen, otherwise the state goes back to 0 so UnZip can run again.
    		if(!Helpers.doesFileExist(mActivity, fileName, mFileLen, false))
    		{
    			Log.d(TAG, "expansion file not exists!");
    			mUnZipState = 0;
    		}
    		else
    		{
    			fileName = Helpers.generateSaveFileName(mActivity, fileName);
    			// One 32768-byte buffer is reused for every entry.
    			int bufLen = 32 * 1024;
        		byte[] buf = new byte[bufLen];
    			try 
    			{
					Log.d(TAG, "try to unzip!");
					ZipResourceFile zrf = new ZipResourceFile(fileName);
					Log.d(TAG, "unzip OK!");
					ZipEntryRO[] entries = zrf.getAllEntries();
					String rootPath = mActivity.getFilesDir().getAbsolutePath() + "/";
					Log.d(TAG, "Get root path: " + rootPath);
					// The trailing separator keeps a sibling such as files2 from passing the
					// prefix test against files.
					String rootCanonicalPath = new File(rootPath).getCanonicalPath() + File.separator;
					boolean unzipOk = true;
					for(ZipEntryRO entry : entries)
					{
						if(-1 != entry.mCRC32)
						{
							try
							{
								Log.d(TAG, "unzip File: " + entry.mFileName + " is dir:" + entry.mFile.isDirectory());
								String entryPath = rootPath + entry.mFileName;
								// Entries whose resolved path leaves the files directory, for
								// example names containing ../, are skipped.
								if(!new File(entryPath).getCanonicalPath().startsWith(rootCanonicalPath))
									continue;
								// Takes the parent directory of the entry: root files/ plus
								// res/a.png gives files/res, and a top-level entry gives the files
								// directory without its slash.
								String dirPath = entryPath.substring(0,entryPath.lastIndexOf("/"));
								
								File fDir = new File(dirPath);
								if(fDir.exists())
								{
									// A plain file that sits where the directory belongs is
									// deleted so that mkdirs can create the directory.
									if(!fDir.isDirectory())
									{
										fDir.delete();
										fDir.mkdirs();
									}
								}
								else
								{
									fDir.mkdirs();
								}
								
								File fEntry = new File(entryPath); 
								// An entry that maps onto an existing directory has no file
								// content to write.
								if(fEntry.exists() && fEntry.isDirectory())
								{
									continue;
								}
								DataInputStream dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
								int count;
								FileOutputStream out  = new FileOutputStream(fEntry);
								// Copies until read reports no more bytes; an existing file at the
								// path is overwritten.
								while((count = dis.read(buf,0,bufLen)) > 0)
								{
									out.write(buf, 0, count);
								}
								out.close();	
								dis.close();
							}
							catch(IOException e)
							{
								// A failed entry does not stop the loop, but it prevents the
								// marker from being written.
								e.printStackTrace();
								unzipOk = false;
							}
						}
					}
					
					//记录解压状态
					File fESign = new File(rootPath + mExpansionFileSign);
					// The marker is written only after every entry succeeded, and
					// IsExpansionFileUnzipOk checks it on the next CheckUpdate.
					if(unzipOk && !fESign.exists())
					fESign.createNewFile();
					
					// 2 tells the engine extraction finished; 0 lets a later UnZip call try again.
					mUnZipState = unzipOk ? 2 : 0;
				} 
    			catch (IOException e) {
					e.printStackTrace();
					mUnZipState = 0;
				}
    			Log.d(TAG, "UnZip Done");
    		}
    	}
    }
    

	/**
	 * Marks download and extraction as done without touching any files, so the getters report
	 * completion.
	 */
	public void Ignore() 
	{
		mState = IDownloaderClient.STATE_COMPLETED;
		mUnZipState = 2;
	}
}

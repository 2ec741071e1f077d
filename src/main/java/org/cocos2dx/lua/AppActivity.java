/*
 * Hands the activity's lifecycle to three singletons. onCreate gives ExpansionFileMgr the activity
 * and the expected main expansion file length and version, then sets up NotifyMgr and PayGoogle.
 * Resume and stop go to ExpansionFileMgr alone, and destroy releases NotifyMgr and PayGoogle
 * before the base class runs.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.AlriFen.util.NotifyMgr;
import com.AlriFen.util.PayGoogle;

public class AppActivity extends Activity
{
	//主扩展包大小(字节)和版本(即清单的versionCode)
	static final int EXPANSION_FILE_LEN = 104857600;
	static final int EXPANSION_FILE_VERSION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ExpansionFileMgr.GetInstance().SetActivity(this);
		ExpansionFileMgr.GetInstance().SetFileInfo(EXPANSION_FILE_LEN, EXPANSION_FILE_VERSION);
		NotifyMgr.GetInstance().Ini(this);
		PayGoogle.GetInstance().Ini(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ExpansionFileMgr.GetInstance().onResume();
	}

	@Override
	protected void onStop()
	{
		ExpansionFileMgr.GetInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result that PayGoogle claims stops here, and any other reaches the base class.
		if (!PayGoogle.GetInstance().onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		NotifyMgr.GetInstance().OnDestroy();
		PayGoogle.GetInstance().Release();
		super.onDestroy();
	}
}

/*
 * Configures the expansion downloader library's service with a public key, a random salt, and
 * DownloaderAlarmReceiver as the class that receives its alarms.
 */
package org.cocos2dx.lua;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.security.SecureRandom;

public class FileDownloaderService extends DownloaderService 
{
	private byte[] mSalt;
	private static String mBase64PublicKey;
	
	@Override
    public void onCreate() 
	{
        super.onCreate();
        // A fresh salt is drawn each time the service is created.
        SecureRandom rand = new SecureRandom();
        //搞个20到24字节的SALT
        int saltCnt = rand.nextInt(5) + 20;
        mSalt = new byte[saltCnt];
        for(int i = 0; i < saltCnt; i++) 
        {
        	//用-127到127
            mSalt[i] = (byte)(rand.nextInt(255) - 127);
        }
    }

	//设置公钥
	public static void SetPublicKey(String keyString) 
	{
		// The key is static, so it must be set before the service starts; getPublicKey returns
		// null until then.
		mBase64PublicKey = keyString;
	}
    
	@Override	
	public String getPublicKey() 
	{
		return mBase64PublicKey;
	}

	@Override	
	public byte[] getSALT()
	{
        return mSalt;
	}

	@Override
    public String getAlarmReceiverClassName() 
	{
        return DownloaderAlarmReceiver.class.getName();
    }
}

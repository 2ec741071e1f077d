package com.AlriFen.util;

interface INotifyService
{
	void NotifyAdd(String title, String msg, long time);
	void SetRemoteURL(String url);
	void SetToken(String token, int id);
	void ClientDestroy();
}

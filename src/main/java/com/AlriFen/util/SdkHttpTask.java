/*
 * doPost stores the listener, parameters and URL in fields before calling execute, so
 * doInBackground reads them on the worker thread. An AsyncTask can run only once, so each instance
 * posts only once. A failed post, an exception or any status other than 200 becomes null, and null
 * reaches the listener as onCancelled, as a cancelled task does, so onResponse never gets null.
 */
package com.AlriFen.util;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form to a URL off the main thread and hands the answer to an SdkHttpListener on the main thread.
 */
public class SdkHttpTask extends AsyncTask<Void, Void, String>
{
	private SdkHttpListener mListener;
	private List<NameValuePair> mParams;
	private String mUrl;

	/**
	 * The context is neither kept nor used.
	 */
	public SdkHttpTask(Context context)
	{
	}

	public void doPost(SdkHttpListener listener, List<NameValuePair> params, String url)
	{
		mListener = listener;
		mParams = params;
		mUrl = url;
		execute();
	}

	@Override
	protected String doInBackground(Void... args)
	{
		try
		{
			HttpPost post = new HttpPost(mUrl);
			post.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(post);
			// A 404, for example, falls through to the null return.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String response)
	{
		if (response == null)
			mListener.onCancelled();
		else
			mListener.onResponse(response);
	}

	@Override
	protected void onCancelled()
	{
		mListener.onCancelled();
	}
}

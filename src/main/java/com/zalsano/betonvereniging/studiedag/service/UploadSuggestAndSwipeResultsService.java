/*
 * IntentService whose worker thread is named after the class; the body of onHandleIntent is empty,
 * so each intent it receives has no effect.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.app.IntentService;
import android.content.Intent;

public class UploadSuggestAndSwipeResultsService extends IntentService
{
	public UploadSuggestAndSwipeResultsService()
	{
		super("UploadSuggestAndSwipeResultsService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

	}
}

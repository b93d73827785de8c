package de.melverel.diagnostics.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.melverel.diagnostics.receivers.ScreenStateReceiver;

/*
 * This class is responsible to register the receiver and it's run as a background service
 */
public class ScreenReceiverService extends Service
{

	/**
	 * Null until the first start command registers a receiver.
	 */
	private ScreenStateReceiver screen_state_receiver;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		//Initialize receivers
	  	registerReceivers();
	  	
	  	// Always sticky so it won't be stopped unless asked by user
	  	return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		// Unregister receivers
		unregisterReceiver(screen_state_receiver);
		
		super.onDestroy();
	}
	
	/**
	 * Runs on every start command; the previous receiver is removed first, so repeated
	 * startService calls do not register duplicates.
	 */
	private void registerReceivers() 
	{ 
		unregisterReceivers(); 
		screen_state_receiver = new ScreenStateReceiver();

		//Screen State Receiver
		IntentFilter filterScreen = new IntentFilter();
		filterScreen.addAction(Intent.ACTION_SCREEN_ON); 
		filterScreen.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screen_state_receiver, filterScreen);
		
	} 
	/**
	 * On the first call nothing is registered yet and unregisterReceiver throws, so the error is
	 * ignored.
	 */
	private void unregisterReceivers() 
	{ 
	   try 
	   { 
	       unregisterReceiver(screen_state_receiver); 
	   } 
	   catch (Exception e) 
	   { 
	   } 
	}
}

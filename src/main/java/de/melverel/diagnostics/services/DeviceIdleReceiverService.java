/*
 * Keeps a DeviceIdleReceiver registered for android.os.action.DEVICE_IDLE_MODE_CHANGED for as long
 * as the service runs; binding is not offered.
 */
package de.melverel.diagnostics.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.melverel.diagnostics.receivers.DeviceIdleReceiver;

public class DeviceIdleReceiverService extends Service {

    private DeviceIdleReceiver device_idle_receiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A receiver is made on the first start command only; onDestroy() unregisters it.
        if (device_idle_receiver == null) {
            device_idle_receiver = new DeviceIdleReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            registerReceiver(device_idle_receiver, filter);
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance registers a fresh receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only a receiver that was created is unregistered.
        if(this.device_idle_receiver != null)
            unregisterReceiver(device_idle_receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }

}

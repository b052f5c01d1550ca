package ru.mivevan.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms are lost on reboot. App.scheduleAutoBackup enables this receiver only while the daily
 * alarm is wanted, and it re-arms the alarm after the device has booted.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // afterBoot=true re-arms the alarm when it is enabled and leaves this receiver as it is.
            App.scheduleAutoBackup(context, true);
        }
    }
}

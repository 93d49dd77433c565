/*
 * Handles the alarm broadcast by posting a notification built from the intent's TITLE_KEY and
 * MESSAGE_KEY extras; tapping it opens SplashActivity in a new task.
 */
package com.sollavo.core.utils.reminders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.app.NotificationCompat;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.SplashActivity;
import com.bralevio.v2.rc.R;

public class AlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String title = intent.getStringExtra("TITLE_KEY");
        String message = intent.getStringExtra("MESSAGE_KEY");
        
        // Either extra may be absent, since getPendingIntent skips null title or message; the log
        // then shows null.
        Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message));
        
        Intent myIntent = new Intent(context, SplashActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
        
        Notification notice = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_notification)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(message)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setAutoCancel(true)
            .setContentIntent(pIntent)
            .build();

        NotificationManager notificationManager = (NotificationManager)context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is fixed, so each new alarm replaces any notification still shown from
        // an earlier one.
        notificationManager.notify(0, notice);
    }
}

/*
 * Schedules the concrete subclass to start again five seconds after the user removes the app's
 * task. It does this with a one-shot PendingIntent fired by an elapsed-realtime wakeup alarm.
 * Subclasses get this by extending the class.
 */
package de.melverel.diagnostics.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Restarts a {@link Service} shortly after its task has been removed.
 */
public abstract class PersistentService extends Service {
    private static final int REQ_TASK_REMOVED = 123371;
    private static final int DELAY_MS = 5 * 1000;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        final Context ctx = getApplicationContext();

        // getClass() targets the runtime subclass, since this class is abstract.
        final Intent restartIntent = new Intent(ctx, this.getClass());

        restartIntent.setPackage(ctx.getPackageName());

        final PendingIntent restartPendingIntent = PendingIntent.getService(
                ctx,
                REQ_TASK_REMOVED,
                restartIntent,
                PendingIntent.FLAG_ONE_SHOT);

        final AlarmManager alarmService = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime counts from boot, so changes to the wall clock do not move the alarm.
        final long triggerAt = SystemClock.elapsedRealtime() + DELAY_MS;

        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, restartPendingIntent);
    }
}

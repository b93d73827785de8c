/*
 * Ties two broadcast receivers and an accelerometer listener to activity state. b(Activity) marks
 * an activity active and registers both receivers once. It also registers the sensor listener when
 * f.h() allows. a(Activity) clears the flag and releases both, and a() releases everything and
 * also runs from finalize. Flags g and h keep each register and unregister to once per cycle,
 * since Android throws when unregistering a receiver that isn't registered.
 */
package com.tealium.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;

final class z implements f, n, o, s {

    private final Context a;
    private final W f;
    // shake detector fed by the accelerometer
    private final K d_3;
    private final SensorManager e;
    // receivers registered
    private boolean g;
    // sensor listener registered
    private boolean h;
    // activity resumed
    private boolean i;

    private final BroadcastReceiver b = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            d.g();
        }
    };

    private final BroadcastReceiver c = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Each reported shake counts as two; without the SHAKE_COUNT extra, the default of 1
            // gives 2.
            d_3.a(intent.getIntExtra("SHAKE_COUNT", 1) * 2);
        }
    };

    z(W host, Tealium.Config config) {
        this.f = host;
        this.a = config.j().getApplicationContext();
        this.d_3 = new K(config.o());
        this.e = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        this.g = false;
        this.h = false;
        this.i = false;
    }

    private void d() {
        if (h) {
            return;
        }

        // The accelerometer is listened to only while f.h() is true; otherwise h stays false and a
        // later b() or b(Activity) tries again.
        if (f.h()) {
            e.registerListener(d_3, e.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            h = true;
        }
    }

    private void e() {
        if (!h) {
            return;
        }

        e.unregisterListener(d_3);
        h = false;
    }

    private void f() {
        if (!g) {
            return;
        }

        // Both receivers are registered together in b(Activity), so they are released together
        // under the one flag.
        a.unregisterReceiver(b);
        a.unregisterReceiver(c);
        g = false;
    }

    @Override
    public final void a() {
        if (g) {
            f();
        }

        e();
    }

    @Override
    public final void a(Activity activity) {
        i = false;

        f();
        e();
    }

    @Override
    public final void b() {
        // Only re-checks the sensor while an activity is active, so b() cannot start listening
        // after a(Activity).
        if (i) {
            d();
        }
    }

    @Override
    public final void b(Activity activity) {
        i = true;

        if (!g) {
            a.registerReceiver(b, new IntentFilter("tealium.library.action.LAUNCH_MOBILE_COMPANION"));
            a.registerReceiver(c, new IntentFilter("tealium.library.action.SHAKE_EVENT"));
            g = true;
        }

        d();
    }

    final K c() {
        return d_3;
    }

    @Override
    protected final void finalize() throws Throwable {
        a();
        super.finalize();
    }
}

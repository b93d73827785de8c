/*
 * Single entry point that passes the caller's Context to SdkApplication.AppInitializer.initApp.
 */
package de.meldalio.simpleactivation.sdk;

import android.content.Context;

public class SimpleActivation {
    public static void init(Context context){
        SdkApplication.AppInitializer.initApp(context);
    }
}

package com.igexin.push.core.e;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.igexin.sdk.GTIntentService;

/**
 * Stand-in for the GeTui push SDK's core (a service that commands devices, not rebuilt). a()
 * readies it; access$2600 hands a client id to the app's GTIntentService, found in the manifest,
 * as PushManager finds the app's PushService.
 */
public class f {
    private static Context sContext;
    private static boolean sReady;

    public f(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void a() {
        sReady = sContext != null;
    }

    public static void access$2600(String clientId) throws Exception {
        if (!sReady) {
            throw new IllegalStateException("push core not ready");
        }
        Intent intent = new Intent(GTIntentService.ACTION_CLIENT_ID).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId);
        sContext.startService(intent.setClass(sContext, declared(GTIntentService.class)));
    }

    /** The manifest's service that extends base. */
    public static Class<?> declared(Class<?> base) throws Exception {
        ServiceInfo[] services = sContext.getPackageManager()
                .getPackageInfo(sContext.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo service : services) {
            Class<?> c = Class.forName(service.name);
            if (base.isAssignableFrom(c)) {
                return c;
            }
        }
        throw new ClassNotFoundException("no " + base.getSimpleName() + " in the manifest");
    }
}

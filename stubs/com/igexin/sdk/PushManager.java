package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.push.core.e.f;
import com.igexin.push.core.e.f$28;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the GeTui push SDK (a service that commands devices, not rebuilt). initialize starts
 * the app's PushService, makes a client id and runs the core task that hands it to the app's
 * GTIntentService; setTag answers 20004 before initialize, 20006 for an empty tag, 20001 over 200
 * tags, 20003 for a repeated one, else 0.
 */
public class PushManager {
    private static final String TAG = "PushManager";
    private static final PushManager sInstance = new PushManager();
    private String mClientId;

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        mClientId = UUID.randomUUID().toString().replace("-", "");
        final f$28 task = new f$28(new f(context));
        try {
            // The SDK runs in the app's own subclass of PushService.
            context.startService(new Intent(context, f.declared(PushService.class)));
        } catch (Exception e) {
            Log.e(TAG, "push service not started", e);
        }
        task.d_3 = mClientId;
        new Thread(() -> {
            try {
                task.a_();
            } catch (Exception e) {
                Log.e(TAG, "client id not delivered", e);
            }
        }).start();
    }

    public int setTag(Context context, Tag[] tags, String sn) {
        if (mClientId == null) return 20004;
        if (tags.length > 200) return 20001;
        Set<String> names = new HashSet<>();
        for (Tag tag : tags) {
            if (TextUtils.isEmpty(tag.getName())) return 20006;
            if (!names.add(tag.getName())) return 20003;
        }
        return tags.length == 0 ? 20006 : 0;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        boolean sent = mClientId != null && !TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(messageId);
        Log.i(TAG, "feedback " + taskId + " " + messageId + " " + actionId + (sent ? " sent" : " refused"));
        return sent;
    }
}

/*
 * Defers broadcasts that arrive before the framework has finished initializing, and replays them
 * to the same receiver once it has. A receiver calls postponeBroadcast. If that returns true, the
 * receiver's component name and the original intent are wrapped into an intent for this service.
 * The service then blocks until initialization completes and broadcasts that wrapper straight to
 * the receiver. The receiver uses isPostponed and getPostponedIntent to recognise the wrapper and
 * recover the original intent.
 */
package com.zenrivio.framework;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.security.vsm.sdk.internal.Framework;
import com.intel.security.vsm.sdk.internal.Logger2;

/**
 * Internal service that provides postponed handling of event. 
 *  
 */
public final class EventPostponer extends IntentService {

    /**
     * Re-delivers the broadcast to the receiver through this service once the framework is initialized.
     */
    public static boolean postponeBroadcast(Context context, BroadcastReceiver receiver, Intent intent) {
        // A false result tells the caller to handle the intent now, because initialization is
        // already done.
        if (Framework.getInstance(context).isInitialized()) {
            return false;
        }
        try {
            Intent embed = new Intent(context, EventPostponer.class);
            embed.putExtra("iseg.postpone.comp", new ComponentName(context, receiver.getClass()));
            // Re-postponing a wrapper embeds its inner intent rather than the wrapper itself, so
            // intents never nest more than one level deep.
            if (!isPostponed(intent)) {
                embed.putExtra("iseg.postpone.intent", intent);
            } else {
                embed.putExtra("iseg.postpone.intent", getPostponedIntent(intent));
            }
            context.startService(embed);
            return true;
        } catch (Exception e) {
            if (Logger2.isLoggable("EventPostponer", Log.WARN)) {
                Logger2.warn("EventPostponer", "postponeBroadcast(" + receiver + ", " + (null != intent ? intent.toUri(0) : intent) + ")", e);
            }
            return false;
        }
    }
    
    public static boolean isPostponed(Intent intent) {
        return intent.hasExtra("iseg.postpone.intent");
    }
    
    public static Intent getPostponedIntent(Intent intent) {
        return intent.getParcelableExtra("iseg.postpone.intent");
    }

    public EventPostponer() {
        super("EventPostponer");
        // If the process dies while handling an intent, the system restarts the service and
        // delivers that intent again, so a postponed broadcast is not lost.
        this.setIntentRedelivery(true); 
    }

    // IntentService
    @Override
    protected void onHandleIntent(Intent intent) {
        // Blocks this worker thread, not the main thread, until the framework reports it is
        // initialized.
        Framework.getInstance(this).waitInitialization();
        if (Logger2.isLoggable("EventPostponer", Log.DEBUG)) {
            Logger2.debug("EventPostponer", "Dispatching " + (null != intent ? intent.toUri(0) : intent));
        }
        try {
            if (intent.hasExtra("iseg.postpone.comp")) {
                ComponentName comp = intent.getParcelableExtra("iseg.postpone.comp");
                // The wrapper itself is sent, addressed explicitly to the receiver, so the
                // receiver gets it with the original intent still inside as an extra.
                intent.setComponent(comp);
                sendBroadcast(intent); // dispatch directly to the specified component 
            } else {
                sendBroadcast(intent);
            }
        } catch(Exception ex) {
             Logger2.warn("EventPostponer", "onHandleIntent()", ex);
        }
    }

}

/*
 * Passes the context and intent of each broadcast it handles to every receiver in
 * ReceiverRegistry's snapshot, in array order.
 */
package com.intel.security.vsm.receiver;

import android.content.Context;
import android.content.Intent;

import com.intel.security.vsm.sdk.internal.PostponableReceiver;
import com.intel.security.vsm.sdk.internal.ReceiverRegistry;

public class PackageBroadcastReceiver
				extends PostponableReceiver
{
	@Override
	public void handleBroadcast(Context context, Intent intent)
	{
		// forward intent to internal receivers implemented by the engine
		ReceiverRegistry.getInstance(context);
		Object[] receivers = ReceiverRegistry.snapshot();
		
		// Each element is cast to ReceiverRegistry.Receiver, so a wrong type or a throwing
		// receiver stops delivery to those after it.
		for (Object receiver : receivers)
		{
			((ReceiverRegistry.Receiver) receiver).onReceive(context, intent);
		}
	}
}

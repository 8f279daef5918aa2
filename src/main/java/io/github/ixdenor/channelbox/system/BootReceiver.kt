package io.github.ixdenor.channelbox.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.github.ixdenor.channelbox.container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts the app when the box has booted, if "Start with the box" is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                if (context.container.settings.current().startOnBoot) SetTopBox.bringToFront(context, emptyList())
            } finally {
                pending.finish()
            }
        }
    }
}

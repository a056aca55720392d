/*
 * The handler is bound to the main looper, so handleMessage always runs on the UI thread, whatever
 * thread sent the message.
 */
package com.solleza.common.handler

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * Main-thread handler that holds its activity or fragment weakly and hands each message to it
 * when it is a [MessageHandlerView]; once the screen is gone, messages are dropped.
 */
class ActivityHandler<T>(target: T) : Handler(Looper.getMainLooper()) {

    /**
     * The weak reference lets the screen be collected while messages for it are still queued.
     */
    private val target = WeakReference(target)

    override fun handleMessage(msg: Message) {
        (target.get() as? MessageHandlerView)?.handleMessage(msg)
    }
}

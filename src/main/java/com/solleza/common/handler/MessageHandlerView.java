/*
 * Contract an ActivityHandler target implements to receive main-thread messages.
 */
package com.solleza.common.handler;

import android.os.Message;

/**
 * A screen that receives the messages of its {@link ActivityHandler}.
 */
public interface MessageHandlerView {
    void handleMessage(Message msg);
}

package com.telvator.bfglib;

import android.os.Message;

public class NSNotification {
    private final String mName;
    private final Object mObject;

    private NSNotification(String name, Object object) {
        mName = name;
        mObject = object;
    }

    public static NSNotification notificationWithName(String name, Object object) {
        return new NSNotification(name, object);
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }

    /**
     * A new message each call, whose obj is this notification: a message can be sent once only.
     */
    public Message getMessage() {
        Message message = Message.obtain();
        message.obj = this;
        return message;
    }
}

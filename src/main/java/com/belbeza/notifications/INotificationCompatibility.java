package com.belbeza.notifications;

import android.content.Intent;

/**
 * An interface to override some of the notification behavior
 */
public interface INotificationCompatibility
{    
    /**
     * Allows you to override the notification behavior. Returning true means that we will not execute the default behavior and assume the game and the extending classes will do it
     * Any modifications to the intent will be after showing the notification
     * @param notification The intent received from the notification
     * @return true if we should not display the notification and just run it through the game. False if we should display the notification.
     */
    public boolean gameWillProcessNotification(Intent notification, boolean isAppInBackground, boolean isPushNotification);
    
    /**
     * Called when the registration is done
     */
    public void registeredCallback();
}

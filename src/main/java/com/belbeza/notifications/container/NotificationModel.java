/*
 * Holds the fields of one notification on top of the user info and push flag passed to
 * NotificationContainer, with the id derived from the fire time in milliseconds.
 */
package com.belbeza.notifications.container;

public class NotificationModel extends NotificationContainer {

   public String alertTitle;
   public String alertBody;
   public String largeImage;
   public String bundle;
   public int color;
   public String alertAction;

   public String channelId;

   // Fire Date (in seconds) is treated as a unique key
   public int getId() {
       // Integer division drops the milliseconds, so two models firing within the same second
       // share an id; for example, 5000 ms and 5999 ms both give 5.
       return (int) (fireDate / 1000);
   }

   public long fireDate;

   public static final String DEFAULT_NOTIFICATION_CHANNEL = "default-channel";

   public NotificationModel(String userInfo,
                            boolean push,
                            String channel,
                            String title,
                            String body,
                            long fireTimeInMilliseconds) {
       super(userInfo, push);

       alertBody = body;
       alertTitle = title;
       fireDate = fireTimeInMilliseconds;

       // A missing or empty channel falls back to the default channel
       channelId = channel == null || channel.isEmpty() ?  DEFAULT_NOTIFICATION_CHANNEL : channel;
   }

   public NotificationModel(
           String userInfo,
           boolean push,
           String channel,
           String title,
           String body,
           long fireTimeInMilliseconds,
           String actionLabel,
           String imagePath,
           String bundle,
           int color
   )
   {
       // Reuses the basic constructor, so the default-channel fallback still applies, then sets
       // the four extra fields, which may be null or 0.
       this(userInfo, push, channel, title, body, fireTimeInMilliseconds);
       this.largeImage = imagePath;
       this.bundle = bundle;
       this.alertAction = actionLabel;
       this.color = color;
   }

}

package com.telvator.bfglib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The main purpose of this class is to manage notification channel creation on Android; Oreo +
 * At the same time, it also offers a number of static methods to statically submit notifications.
 *
 */
public class bfgNotification
{
    /** Standard tag for log entries from this class. */
    private static  final String TAG = bfgNotification.class.getSimpleName();

    /*
    The default notification channel. With Android 8.x we always exist on some form of channel.
    Always have at least this one defined.
     */

    /** Channel id of the default notification channel. */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "general";


    /** Resource type of the custom notification background. */
    public static final String NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";

    /** Name of the drawable resource used as custom background for notifications.*/
    private static final String NOTIFICATION_CUSTOM_BACKGROUND = "custom_notification_background";


    /*
    Channel definition fields (to and from config)
     */

    /** Field name for the channel id field in the notification channel definitions. */
    private static final String CHANNELDEF_ID = "id";
    /** Field name for the channel name field in the notification channel definitions. */
    private static final String CHANNELDEF_NAME = "name";
    /** Field name for the channel description field in the notification channel definitions. */
    private static final String CHANNELDEF_DESCRIPTION = "description";
    /** Field name for the channel sound field in the notification channel definitions. */
    private static final String CHANNELDEF_SOUND = "sound";
    /** Field name for the channel importance field in the notification channel definitions. */
    private static final String CHANNELDEF_IMPORTANCE = "importance";
    /** Field name for the channel lightColor field in the notification channel definitions. */
    private static final String CHANNELDEF_LIGHT_COLOR = "lightColor";
    /** Field name for the channel lock screen visibility field in the notification channel definitions. */
    private static final String CHANNELDEF_LOCK_SCREEN_VISIBILITY = "lockScreenVisibility";
    /** Field name for the vibration field in the notification channel definitions. */
    private static final String CHANNELDEF_VIBRATION = "vibration";
    /** Field name for the showBadge field in the notification channel definitions. */
    private static final String CHANNELDEF_SHOW_BADGE = "showBadge";

    /**
     * Set to true after successfully defining the notification channels
     */
    private static boolean sNotificationChannelsHaveBeenDefined = false;

    /**
     * Context used to access system services and resources.
     */
    private Context mContext;

    /**
     * Instances are only created inside this class, for one call, so the context is kept for that
     * call alone.
     */
    private bfgNotification(Context context) {
        bfgAssert.isNotNull(context, "context param cannot be null");
        mContext = context;
    }

    /**
     * Submit notification for the library.
     * @param notificationId    Unique 32-bit id across the app
     * @param title             Title of the notification.
     * @param contentText       Text displayed in the notification.
     * @param iconId            ID of the notification icon to use.
     * @param largeIconId       Large notification icon drawable resource id (or the app launcher icon).
     * @param sound             A Uri from which the notification should make a sound.
     * @param groupTag          String for required grouping. Notifications from the same group will be grouped
     *                          into small notification stacks.
     * @param channelId         Id of the notification channel to use for this notification.
     *                          If null or unknown, assign the default channel id.
     * @param resultPendingIntent The activity that will open when the user taps on the notification. Will reopen the app or put on foreground.
     * @param autoCancel        Whether the notification is dismissed when the user taps on it.
     *
     */
    public static void submitNotification(Context context, int notificationId, String title, String contentText, int iconId, int largeIconId, Uri sound, String groupTag, String channelId, PendingIntent resultPendingIntent, boolean autoCancel) {
        // If we can't send a notification, skip
        if (!bfgAssert.isNotNull(context, "Unable to submit notification. Context cannot be null")) {
            return;
        }

        // Create an instance of bfgNotification to wrap the pass-in params.
        bfgNotification bfgNotification = new bfgNotification(context);

        // Grab the Notification Manager
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the system service nothing can be posted, so the call ends after logging.
        if (notificationManager == null) {
            bfgLog.e(TAG, "Unable to submit notification " + notificationId + ". Notification Manager instance cannot be null.");
            return;
        }

        NotificationCompat.Builder notificationBuilder;

        // A null channel id is replaced with the default id. Unknown ids are handled later by
        // findNotificationChannel.
        if (channelId == null) {
            channelId = bfgNotification.DEFAULT_NOTIFICATION_CHANNEL_NAME;
        }

        // decodeResource returns null for an id that cannot be decoded. In that case the launcher
        // icon is tried. The bitmap can still end up null, and that case is handled where the
        // large icon is set.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIconId);
        if (bm == null) {
            bm = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
        }

        //Pre Android 8.0? One notification channel is enough, send all notifications through the same builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Create an instance of Notification.Builder using compatible version.
            // Set configuration fields and configure the notification.
            notificationBuilder = new NotificationCompat.Builder(context);    // Pre Android 8.0 builder
        } else {
            // This version supports Notification channels. Therefore is crucial to address the correct
            // channel. Also, some fields of the notification depend on properties of the notification
            // channel (ie sound, visibility, etc), so plugin values take precedence.
            String channel = bfgNotification.findNotificationChannel(channelId);
            // On Android 8.0 and above, an unknown id falls back to the default channel. A known
            // id is matched without regard to case, and the id the system stored is what the
            // builder receives.
            notificationBuilder = new NotificationCompat.Builder(context, channel);    // Android 8.0 builder
        }

        notificationBuilder
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(iconId)
                .setContentIntent(resultPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(autoCancel)
        ;

        // Only set the large icon if it is valid (allow default if not specified)
        if (bm != null)
            notificationBuilder.setLargeIcon(bm);

        // Only set the sound if it was found (allow default if not specified)
        if ((sound != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ) {
            // On Android 8.0 and above, the sound comes from the channel and a sound set here has
            // no effect. So the per-notification sound is applied only on older releases.
            notificationBuilder.setSound(sound);
        }

        // Only set the group if it was found (allow default, ungrouped if not specified)
        if (!bfgTextUtils.isEmpty(groupTag)) {
            notificationBuilder.setGroup(groupTag);
        }

        //Check if custom background exists, if so set it.
        int backId = fetchCustomNotificationBackgroundId(context);
        // getIdentifier returns 0 when the drawable is absent, so 0 means no custom layout.
        if (backId > 0)
        {
            // Each RemoteViews is bound to one layout. The collapsed and expanded views therefore
            // have to be built separately, from the same data.
            RemoteViews bannerNotificationView = createCustomNotificationView(context, R.layout.layout_notification_collapsed,
                    bm, iconId, backId,
                    title, contentText);
            RemoteViews bannerNotificationViewExpanded = createCustomNotificationView(context, R.layout.layout_notification_expanded,
                    bm, iconId, backId,
                    title, contentText);

            notificationBuilder
                    .setCustomContentView(bannerNotificationView)
                    .setCustomBigContentView(bannerNotificationViewExpanded);
        }
        else
        {
            bfgLog.debug(TAG, "Custom background for notifications not found.");
        }

        // A failure from notify is only logged, and the notification is lost without any error
        // reaching the caller.
        Notification notification = notificationBuilder.build();
        try {
            notificationManager.notify(notificationId, notification);
        } catch (Exception exception) {
            bfgLog.e(TAG, "Exception while trying to send notification. Ignored.", exception);
        }

    }

    /**
     * This only needs to be done on Android 8.0 (O) and above. This method is meant to
     * be called in Application.onCreate() in order to create the notification channels early.
     *
     * @param context   Very commonly the application object itself.
     *
     */
    public static void buildNotificationChannels(Context context) {

        if( !bfgAssert.isNotNull(context, "Unable to build notification channels. Context cannot be null") ) {
            return;
        }

        // Most important channel of the main library is the default channel. Let's start by creating it.
        bfgLog.debug(TAG, "STARTUP: buildNotificationChannels called");

        // The flag is set only by buildNotificationChannelsInternal. Below Android 8.0 it stays
        // false, so every call takes the warning branch.
        if (!sNotificationChannelsHaveBeenDefined) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                new bfgNotification(context).buildNotificationChannelsInternal();
                bfgLog.debug(TAG, "STARTUP: buildNotificationChannels completed");
            } else {
                //Android versions below 8.0 don't support notification channels, so nothing is built.
                bfgLog.w(TAG, "STARTUP: buildNotificationChannels skipped - already built? "+ sNotificationChannelsHaveBeenDefined);
            }
        } else {
            bfgLog.w(TAG, "STARTUP: buildNotificationChannels skipped - already built? "+ sNotificationChannelsHaveBeenDefined);
        }
    }

    /**
     * This is reached only on Android 8.0 and above, because the public entry point checks the
     * version first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void buildNotificationChannelsInternal() {

        // Current list of all available notification channels. Delete any obsolete channel definitions.
        final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // List of all the channel definitions (encoded in Vector/Hashtable form)
        Vector<Hashtable<String, String>> channelDefinitions = getNotificationChannelDefinitions();

        // 1. Delete any channel that doesn't match our definitions.
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        // Deletion has to run before the definitions are filtered. The returned list no longer
        // holds the deleted channels, so the next step compares definitions only against channels
        // that still exist.
        notificationChannels = deleteObsoleteNotificationChannels(channelDefinitions, notificationChannels, notificationManager);

        // 2. Remove any definition that corresponds to an already defined channel, so that existing
        // channels are not redefined.
        channelDefinitions = removeExistingChannelsFromList(channelDefinitions, notificationChannels);


        //If what is left is > 0
        if (channelDefinitions.size() > 0) //We build the remaining channel definitions.
        {
            ArrayList<NotificationChannel> channelsToDefine = new ArrayList<>();

            for (Hashtable<String, String> channel : channelDefinitions) //Loop through channels definitions
            {
                String sndChannelId = standardizeChannelId(channel.get(CHANNELDEF_ID));
                String sndChannelName = channel.get(CHANNELDEF_NAME);

                //Validate we have enough info.
                if (bfgTextUtils.isEmpty(sndChannelId) || bfgTextUtils.isEmpty(sndChannelName)) //Oops
                {
                    // A definition without an id or name is dropped silently. This includes a name
                    // that resolved to an empty string.
                    continue;  //Skip definition of this channel.
                }

                // If the importance is missing or not a number, IMPORTANCE_UNSPECIFIED is used.
                int importance = bfgTextUtils.parseInt(channel.get(CHANNELDEF_IMPORTANCE), NotificationManager.IMPORTANCE_UNSPECIFIED);
                NotificationChannel sndChannel = new NotificationChannel(sndChannelId, sndChannelName, importance);

                //Description
                String description = channel.get(CHANNELDEF_DESCRIPTION);
                if (description != null)
                    sndChannel.setDescription(description);

                //Lock screen visibility
                int lockScreenVisibility = bfgTextUtils.parseInt(channel.get(CHANNELDEF_LOCK_SCREEN_VISIBILITY), Integer.MIN_VALUE);
                // Integer.MIN_VALUE marks a missing or unparsable value. Only the three visibility
                // constants are applied; any other value leaves the system default.
                switch (lockScreenVisibility)
                {
                    case Notification.VISIBILITY_PRIVATE:
                    case Notification.VISIBILITY_PUBLIC:
                    case Notification.VISIBILITY_SECRET:
                        sndChannel.setLockscreenVisibility(lockScreenVisibility);
                        break;
                }

                //Sound
                String soundName = channel.get(CHANNELDEF_SOUND);
                if (!bfgTextUtils.isEmpty(soundName)) {
                    try {
                        Uri sound;
                        // "r.default" in any case selects the system default notification sound.
                        // Any other name becomes a raw resource URI in this package. Parsing does
                        // not check that the resource exists.
                        if (soundName.equalsIgnoreCase("r.default")) {
                            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + soundName);
                        }

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build();

                        sndChannel.setSound(sound, audioAttributes);
                    } catch (Exception exception) {
                        bfgLog.w(TAG, String.format("Unable to find sound resource: %s. No sound defined for notification channel '%s'", soundName, sndChannelId));
                    }
                }

                //Light color
                int lightColor = bfgTextUtils.hexToInt(channel.get(CHANNELDEF_LIGHT_COLOR), 0);
                // A value of 0, whether missing or unparsable, means no lights. So a colour whose
                // hex value is 0 can never be set.
                if (lightColor != 0) {
                    sndChannel.setLightColor(lightColor);
                    sndChannel.enableLights(true);
                }

                //Vibration
                boolean vibration = Boolean.parseBoolean(channel.get(CHANNELDEF_VIBRATION));
                // Vibration is only switched on, never off. A missing value or anything other than
                // "true" (in any case) leaves the channel default.
                if (vibration) {
                    sndChannel.enableVibration(vibration);
                }

                // Without this key the badge setting stays at the system default. With the key,
                // any value other than "true" turns the badge off.
                if( channel.containsKey(CHANNELDEF_SHOW_BADGE) )
                {
                    boolean showBadge = Boolean.parseBoolean(channel.get(CHANNELDEF_SHOW_BADGE));
                    sndChannel.setShowBadge(showBadge);
                }

                //Add to list this channel
                channelsToDefine.add(sndChannel);
            }

            // All remaining channels are created in one call. Channels that already exist were
            // filtered out earlier.
            notificationManager.createNotificationChannels(channelsToDefine);
        }

        //Mark notification channels as defined internally.
        sNotificationChannelsHaveBeenDefined = true;
    }

    private String findNotificationChannel(String channelId)
    {
        // Below Android 8.0 this always returns the default channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = manager.getNotificationChannels();

            // channelId is never null here, since submitNotification replaces null with the
            // default id first.
            channelId = standardizeChannelId(channelId);
            for (NotificationChannel chan : channels)
            {
                if (chan.getId().equalsIgnoreCase(channelId))
                    return chan.getId();
            }
        }

        //Fall back to the default notification channel.
        return DEFAULT_NOTIFICATION_CHANNEL_NAME;
    }


    /**
     * @return A vector of notification channel definitions. The vector is made out of Hashtables that
     * describe an individual channel definition using standard field names.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String,String>> getNotificationChannelDefinitions() {
        Vector<Hashtable<String,String>> notificationChannelDefinitions = new Vector<Hashtable<String, String>>();

        // [Always define this channel]
        {
            // The default channel is defined unconditionally. This keeps it out of the deletion
            // step and ensures it is created if it is absent.
            Hashtable<String, String> defaultChannel = new Hashtable<String, String>();
            defaultChannel.put(CHANNELDEF_ID, bfgNotification.DEFAULT_NOTIFICATION_CHANNEL_NAME);
            defaultChannel.put(CHANNELDEF_NAME,bfgTextUtils.getLocalizedString(mContext, R.string.default_notification_channel_title, "General Notifications"));
            // The importance is kept as a string and parsed like any other definition value.
            defaultChannel.put(CHANNELDEF_IMPORTANCE, "3");

            notificationChannelDefinitions.add(defaultChannel);
        }

        // [ Internationalize all definitions - Identify values that are defined as resources and convert into the
        // String value. ]

        // For each channel in the list
        Iterator<Hashtable<String, String>> channelDefIterator = notificationChannelDefinitions.iterator();
        // Hashtable holds no null values, so getValue() is safe to call on every entry.
        while( channelDefIterator.hasNext() ) {
            Hashtable<String, String> channel = channelDefIterator.next();

            // Across all mapped properties
            for( Map.Entry<String,String> elem : channel.entrySet() ) {

                // If value is a resource key
                if( elem.getValue().startsWith("R.string.") ) {
                    // Replace value with the localized "String" value.
                    String localizedValue = bfgTextUtils.getLocalizedString(mContext, elem.getValue().substring(9), "");    // skip "R.string."
                    // Writing through the entry replaces the value inside the Hashtable itself. A
                    // resource that cannot be found resolves to "". When that is the name, the
                    // channel is skipped later.
                    elem.setValue( localizedValue );
                }

                //Edge case - Fix value if defined using the wrong variant
                if (elem.getValue().startsWith("R.strings.")) {
                    // Replace value with the localized "String" value.
                    String localizedValue = bfgTextUtils.getLocalizedString(mContext, elem.getValue().substring(10), "");    // skip "R.strings."
                    // This check runs on the value left by the previous step, not on the raw
                    // definition.
                    elem.setValue( localizedValue );
                }
            }
        }

        // Return the cleaned up notification channel definitions
        return notificationChannelDefinitions;
    }

    /**
     * @param channel
     * @return Channel is converted to lower case. We don't allow any capital letters.
     */
    private String standardizeChannelId(String channel) {
        // The channel id must not be null, because toLowerCase is called on it directly.
        return channel.toLowerCase();
    }

    /**
     * Delete any channel, other than the default channel, that doesn't match our channel definitions.
     *
     *
     * @param notificationChannelDefinitions    Only iterated over, doesn't need special traits i.e. update/insert/remove
     * @param notificationChannels              We remove channels we delete
     * @return                                  The notificationChannels list with channels removed that got deleted.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private List<NotificationChannel> deleteObsoleteNotificationChannels(Vector<Hashtable<String, String>> notificationChannelDefinitions,
                                                                         List<NotificationChannel> notificationChannels,
                                                                         NotificationManager notificationManager) {

        // Removal goes through the iterator so the caller's list is changed in place while it is
        // being walked.
        Iterator<NotificationChannel> channelIterator = notificationChannels.listIterator();

        while( channelIterator.hasNext() ) {
            NotificationChannel channelDef = channelIterator.next();    // one they have

            // The default channel is never deleted, even if it is somehow missing from the
            // definitions.
            if( channelDef.getId().equals(DEFAULT_NOTIFICATION_CHANNEL_NAME) ) {
                continue;   // don't delete the default channel
            }

            boolean found = false;

            // Look for a definition matching this channel
            String channelId = channelDef.getId();

            for( Hashtable<String,String> expected : notificationChannelDefinitions) {
                // A definition without an id matches no channel.
                if( expected.containsKey(CHANNELDEF_ID) ) {
                    String sanitizedChannelId = standardizeChannelId(expected.get(CHANNELDEF_ID));
                    if( sanitizedChannelId.equalsIgnoreCase(channelId) ) {
                        found = true;   // it matches an expected definition
                        break;
                    }
                }
            }

            // If we didn't find this channel in the list of valid channels, delete it.
            if( !found ) {
                try {
                    // If the delete throws, the channel is still taken off the list. It has no
                    // matching definition, so leaving it out of the list cannot cause it to be
                    // recreated.
                    notificationManager.deleteNotificationChannel(channelId);
                } catch(Exception exception) {
                    bfgLog.e(TAG, String.format(Locale.US, "Exception attempting to delete notification channel: %s", channelId), exception);
                }

                // Keep the current state of notificationChannels.
                channelIterator.remove();   // remove this one from the list.
            }
        }

        return notificationChannels;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Vector<Hashtable<String,String>> removeExistingChannelsFromList(Vector<Hashtable<String, String>> notificationChannelDefinitions,
                                                                            List<NotificationChannel> notificationChannels) {
        // Iterate through notification channel definitions and remove the ones that match a channel already defined.
        Iterator<Hashtable<String,String>> notificationChannelDefinitionIterator = notificationChannelDefinitions.listIterator();
        while( notificationChannelDefinitionIterator.hasNext() ) {
            Hashtable<String,String> notificationChannelDefinition = notificationChannelDefinitionIterator.next();
            String sndChannelId = standardizeChannelId(notificationChannelDefinition.get(CHANNELDEF_ID));
            for( NotificationChannel notificationChannel : notificationChannels ) {

                // A definition whose id already exists as a channel is dropped. The existing
                // channel keeps its current settings, so later edits to that definition never
                // reach it.
                if( notificationChannel.getId().equalsIgnoreCase(sndChannelId)) {
                    // We can remove this one from the list
                    notificationChannelDefinitionIterator.remove();
                    break;
                }
            }
        }

        return notificationChannelDefinitions;
    }

    private static RemoteViews createCustomNotificationView(Context context, int layoutId, Bitmap bm, int iconId, int custBack, String title, String text)
    {
        RemoteViews bannerNotificationView = new RemoteViews(context.getPackageName(), layoutId);

        bannerNotificationView.setImageViewResource(R.id.background_image, custBack);
        try
        {
            // bm may be null here. Any exception is logged so the rest of the view still gets
            // filled in.
            bannerNotificationView.setImageViewBitmap(R.id.big_icon, bm);
        }
        catch (Exception e)
        {
            //Do not allow exception to propagate.
            bfgLog.e(TAG, e.getMessage());
        }

        // The time is fixed when the view is built, in the device's time format. It is not
        // refreshed afterwards.
        bannerNotificationView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
        bannerNotificationView.setTextViewText(R.id.content_title, title);
        bannerNotificationView.setTextViewText(R.id.content_text, text);

        return bannerNotificationView;
    }

    private static int fetchCustomNotificationBackgroundId(Context context)
    {
        // 0 is returned on failure, the same as when the drawable is not found.
        int id = 0;
        try
        {
            id = context.getResources().getIdentifier(NOTIFICATION_CUSTOM_BACKGROUND,
                    NOTIFICATION_CUSTOM_IMAGE_TYPE, context.getPackageName());
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Exception occurred while attempting to fetch custom notification background: " + e.getLocalizedMessage());
        }

        return id;
    }
}

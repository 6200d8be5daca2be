package ralrebex.com.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Notify {

	/**
	 * One counter serves both plain and ongoing notifications. Every call takes a new id, so no
	 * notification replaces another.
	 */
	private static int				notificationCounter	= 0;
	/**
	 * Builders of ongoing notifications, kept by id so they can be updated later.
	 */
	private static final Map<Integer, Notification.Builder>	ongoings			= new HashMap<Integer, Notification.Builder>();

	/**
	 * Shows a notification
	 * 
	 * @param ctx
	 *            The context to show the notification in
	 * @param title
	 *            The title to show
	 * @param message
	 *            The message to show
	 * @param ticker
	 *            The ticker to show
	 * @param soundId
	 *            The (optional) id of the sound to play
	 * @param iconId
	 *            The id of the icon to show
	 */
	public static void notify(Context ctx, String title, String message, String ticker, int soundId, int iconId) {
		Uri sound = null;
		try {
			sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundId);
		} catch (Exception e) {
			Logger.warn("Unable to get notification sound " + soundId);
		}

		try {
			Intent notificationIntent = new Intent();
			// An empty Intent with request code 0: tapping opens nothing, and all notifications
			// share this PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

			Notification.Builder builder = new Notification.Builder(ctx);
			Resources res = ctx.getResources();
			// The same resource id is used for the small icon and, decoded as a bitmap, for the
			// large icon.
			builder.setContentIntent(contentIntent).setSmallIcon(iconId).setLargeIcon(BitmapFactory.decodeResource(res, iconId))
					.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message);

			// A null ticker leaves the builder's default.
			if (ticker != null) {
				builder.setTicker(ticker);
			}
			if (sound != null) {
				builder.setSound(sound);
			}

			Notification n = builder.build();
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Post-increment: the first notification gets id 0.
			nm.notify(notificationCounter++, n);
		} catch (Exception e) {
			Logger.warn("Unable to notify", e);
		}
	}

	/**
	 * Shows a notification
	 * 
	 * @param ctx
	 *            The context to show the notification in
	 * @param notification
	 *            The notification to show
	 */
	public static void notify(Context ctx, Notification notification) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationCounter++, notification);
	}

	/**
	 * This updates an existing Ongoing Notification builder. It will add it to the top of the
	 * notifications list
	 * 
	 * @param ctx
	 *            The context for searching for the notification manager instance
	 * @param id
	 *            The id of the previous ongoing notification
	 * @param title
	 *            (Optional) The title of the notification
	 * @param message
	 *            (Optional) The message of the notification
	 * @param ticker
	 *            The ticker of the notification
	 * @param soundId
	 *            The id of the sound to play
	 * @param iconId
	 *            (Optional) The id of the icon to show
	 */
	public static void updateOngoingNotificationBuilder(Context ctx, int id, String title, String message, String ticker, int soundId, int iconId) {
		Resources res = ctx.getResources();

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		// The id must come from createOngoingNotificationBuilder in this process. An unknown id
		// gives null here, which throws on the next line.
		Notification.Builder builder = ongoings.get(id);
		builder.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).setTicker(ticker);

		Uri sound = null;
		try {
			sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundId);
		} catch (Exception e) {
			Logger.warn("Unable to get notification sound " + soundId);
		}
		// The sound is set again on every update, so each update can play it.
		builder.setSound(sound);

		// A null title or message keeps the earlier text.
		if (title != null) {
			builder.setContentTitle(title);
		}

		if (message != null) {
			builder.setContentText(message);
		}

		// -1 keeps the current icon.
		if (iconId != -1) {
			builder.setSmallIcon(iconId);
			builder.setLargeIcon(BitmapFactory.decodeResource(res, iconId));
		}

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing the id replaces the posted notification instead of adding a new one.
		nm.notify(id, builder.build());
	}

	/**
	 * Creates and stores an ongoing notification
	 * 
	 * @param ctx
	 *            The context for searching for the notification manager instance
	 * @param title
	 *            The title of the notification
	 * @param message
	 *            The message of the notification
	 * @param ticker
	 *            The ticker of the notification
	 * @param soundId
	 *            The id of the sound to play
	 * @param iconId
	 *            (Optional) The id of the icon to show
	 * @return The local id of the ongoing notification
	 */
	public static Integer createOngoingNotificationBuilder(Context ctx, String title, String message, String ticker, int soundId, int iconId) {
		Resources res = ctx.getResources();

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder = new Notification.Builder(ctx);
		// setOngoing(true) keeps the user from swiping this notification away.
		builder.setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(message).setTicker(ticker)
				.setOngoing(true);

		Uri sound = null;
		try {
			sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundId);
		} catch (Exception e) {
			Logger.warn("Unable to get notification sound " + soundId);
		}
		builder.setSound(sound);

		if (iconId != -1) {
			builder.setSmallIcon(iconId);
			builder.setLargeIcon(BitmapFactory.decodeResource(res, iconId));
		}

		// The id is stored before posting, so update calls can find the builder.
		int id = notificationCounter++;
		ongoings.put(id, builder);

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.build());

		return id;
	}

	/**
	 * Gets the ongoing notification (Null if it does not exist)
	 * 
	 * @param id
	 *            The id of the ongoing notification to get
	 * @return The notification (Null if it doesn't exist)
	 */
	public static Notification getOngoingNotification(Integer id) {
		Notification notification = null;
		try {
			// An unknown id makes ongoings return null. The resulting exception is caught, logged,
			// and null is returned.
			notification = ongoings.get(id).build();
		} catch (Exception e) {
			Logger.warn("Notification " + id + " does not exist");
		}
		return notification;
	}
}

/*
 * Tells the user about a shop's news or event, either as a dialog over the main screen or as a
 * status-bar notification that opens Splash. dialog hops to the main thread and falls back to
 * statusBar when MyApplication holds no live main activity, so callers on any thread can use it.
 * Both paths pick their text from the content's control id.
 */
package jp.co.jalvivio.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 店舗のお知らせ・イベントを通知する
 */
public class RegionNotifier {

    private static final String TAG = "RegionNotifier";
    private static final String CHANNEL_ID = "region";

    private final Context context;

    public RegionNotifier(Context context) {
        this.context = context;
    }

    /**
     * メイン画面にダイアログで通知します。
     */
    public void dialog(final RegionNotificationContent content) {
        // Dialogs must be built on the UI thread, so the work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = MyApplication.getInstance().getMainActivity();
                if (activity == null || activity.isFinishing()) {
                    Log.d(TAG, "メイン画面がないためステータスバーに通知する");
                    statusBar(content);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(message(content))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * ステータスバーに通知します。タップするとアプリを開きます。
     */
    public void statusBar(RegionNotificationContent content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating the same channel id again on
        // later calls does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, Splash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the shop id as both request code and notification id gives each shop one
        // notification, which a newer one for the same shop replaces.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, content.getShopId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message(content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(content.getShopId(), builder.build());
    }

    private String message(RegionNotificationContent content) {
        // Control id 2 selects the event text; any other value, including 1, selects the news
        // text.
        return context.getString(content.getControlId() == 2 ? R.string.region_event : R.string.region_news);
    }
}

/*
 * Posts high-priority notifications on one channel: a general one with a caller-chosen id and
 * text, a payment reminder and a disbursement notice. Each show method first ensures the channel
 * exists, then builds a PendingIntent that opens MainActivity, then posts through
 * NotificationManagerCompat. A SecurityException from posting is swallowed, so the call simply
 * does nothing when the app may not post. Tapping a notification opens or brings forward
 * MainActivity and dismisses the notification.
 */
package com.example.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.example.MainActivity;
import com.example.R;

public class NotificationHelper {

    /**
     * Every builder here posts to this id; from Android 8 a notification on an unregistered
     * channel is not shown, hence each show method registers the channel first.
     */
    public static final String CHANNEL_ID = "evaluate_notifications";
    private static final String CHANNEL_NAME = "Northwind Lending Notifications";
    private static final String CHANNEL_DESC = "Notifications for loan approvals, disbursements, and payment receipts";

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; on older versions the builder's own priority setting
        // takes effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESC);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);

            // Registering an existing channel id again is allowed and keeps the importance and
            // other settings the user chose.
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    public static void showNotification(Context context, int notificationId, String title, String message) {
        createNotificationChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required when context is not an activity; CLEAR_TOP removes activities above
        // an existing MainActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // notificationId doubles as the request code, so each id gets its own PendingIntent;
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Content text shows one line; BigTextStyle repeats the message so the expanded view shows
        // it in full. AutoCancel removes the notification when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        try {
            // Posting again with an id already on screen replaces that notification.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException e) {
            // Ignored if POST_NOTIFICATIONS permission is denied by the user
        }
    }

    public static void showPaymentReminder(Context context, double dueAmount, String dueDate) {
        createNotificationChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 101 keeps this PendingIntent apart from the others for the same activity. A
        // showNotification call with id 101 matches it, and FLAG_UPDATE_CURRENT then replaces its
        // extras.
        intent.putExtra("OPEN_TAB", "PAY");
        
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                101,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The format rounds to whole units with grouping separators from the default locale, e.g.
        // 12345.6 becomes 12,346.
        String amountStr = String.format("%,.0f", dueAmount);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Northwind Lending: Payment Due")
                .setContentText("Your loan installment of KSh " + amountStr + " is due on " + dueDate + ".")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Your loan installment of KSh " + amountStr + " is due on " + dueDate + ". " +
                                "Repaying on time keeps your credit score strong and unlocks higher limits."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        try {
            // The fixed id 2001 means a new reminder replaces any earlier one still shown, as does
            // a showNotification call using 2001.
            NotificationManagerCompat.from(context).notify(2001, builder.build());
        } catch (SecurityException e) {
            // Ignored if POST_NOTIFICATIONS permission is denied
        }
    }

    public static void showDisbursementNotification(Context context, double amount, String loanRef) {
        createNotificationChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Request code 103 separates this PendingIntent from the reminder's 101 and from
        // showNotification ids other than 103.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                103,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Same rounding as the reminder: 5000.4 becomes 5,000.
        String amountStr = String.format("%,.0f", amount);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Loan Request Received: KSh " + amountStr)
                .setContentText("Ref " + loanRef + ". HQ will disburse funds via M-Pesa shortly.")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Your loan request of KSh " + amountStr + " (" + loanRef + ") has been received. " +
                                "HQ is preparing disbursement to your M-Pesa line."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        try {
            // The fixed id 2003 makes each new disbursement notice replace the previous one
            // instead of stacking.
            NotificationManagerCompat.from(context).notify(2003, builder.build());
        } catch (SecurityException e) {
            // Ignored if POST_NOTIFICATIONS permission is denied
        }
    }
}

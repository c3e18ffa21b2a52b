/*
 * Checks the notifications screen for the borrower with three notifications: filter chips, tapping
 * a row, mark-all-read, and a due reminder's pay action. open waits until all three rows are
 * loaded, and effects are checked on the server's notification, loan and payment records.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends AppTestBase {

    private NotificationsActivity open() throws Exception {
        signIn("0712345678", "1234");
        NotificationsActivity activity = launch(NotificationsActivity.class);
        waitUntil(() -> itemCount(activity, R.id.recycler_notifications) == 3);
        return activity;
    }

    @Test
    public void theFourFiltersNarrowTheList() throws Exception {
        NotificationsActivity activity = open();
        // Each chip replaces the previous filter rather than narrowing it further, since payments
        // shows 3 right after alerts showed 1.
        click(activity, R.id.chip_notif_unread);
        assertEquals(2, itemCount(activity, R.id.recycler_notifications));
        click(activity, R.id.chip_notif_alerts);
        assertEquals(1, itemCount(activity, R.id.recycler_notifications));
        click(activity, R.id.chip_notif_payments);
        assertEquals(3, itemCount(activity, R.id.recycler_notifications));
        click(activity, R.id.chip_notif_all);
        assertEquals(3, itemCount(activity, R.id.recycler_notifications));
    }

    @Test
    public void markAllReadAndATapMarkTheServersCopy() throws Exception {
        NotificationsActivity activity = open();
        // Tapping row 1 opens its detail dialog and marks only that notification read on the
        // server, leaving the one at index 2 unread.
        row(activity, R.id.recycler_notifications, 1).performClick();
        assertTrue(dialogText(waitForDialog()).startsWith("Limit review"));
        waitUntil(() -> server.notifications.get(1).optBoolean("is_read"));
        assertEquals(false, server.notifications.get(2).optBoolean("is_read"));

        click(activity, R.id.btn_notif_mark_all_read);
        assertEquals("All marked as read", waitForToast());
        for (JSONObject notification : server.notifications) assertTrue(notification.getBoolean("is_read"));
        // After mark all read, the unread filter has nothing left and shows the empty layout.
        click(activity, R.id.chip_notif_unread);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_notifications).getVisibility());
    }

    @Test
    public void payNowOnADueReminderPaysTheOpenLoanByStk() throws Exception {
        NotificationsActivity activity = open();
        View action = row(activity, R.id.recycler_notifications, 0).findViewById(R.id.btn_notif_action);
        // The due reminder at row 0 opens an STK dialog prefilled with the open loan's 9440
        // balance, so confirming closes loan 0.
        assertEquals("Pay with M-PESA Now", ((android.widget.TextView) action).getText().toString());
        action.performClick();
        assertEquals("9440", text(waitForDialog(), R.id.til_stk_amount));
        confirmStk();
        waitUntil(() -> "CLOSED".equals(server.loans.get(0).optString("status")));
        assertEquals("NOTIFICATION_STK", server.payments.get(server.payments.size() - 1).getString("source"));
    }
}

/*
 * Shows the user's notifications in a list with four filter chips, marks them read, and can start
 * a loan repayment from a notification. A fetch fills allList from the server. applyFilter then
 * rebuilds displayedList from allList using activeFilter, swaps the empty view and the list, and
 * refreshes the adapter, which reads displayedList directly. Filtering, icons and the pay button
 * all come from keyword matches on the title plus the body; the type field is stored but never
 * consulted. A confirmed payment is posted to the server and then triggers a fresh fetch.
 */
package com.example;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.MpesaStkDialog;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private View emptyLayout;
    private MaterialButton btnMarkAllRead;
    private ProgressBar progressBar;

    // Filter Chips
    private TextView chipAll, chipUnread, chipPayments, chipAlerts;

    /**
     * Holds the items from the last successful fetch. Filters read from it, and read flags are
     * written to it.
     */
    private final List<NotificationItem> allList = new ArrayList<>();
    /**
     * Holds a subset of allList that contains the same item objects, so setting isRead on an item
     * is seen in both lists. applyFilter rebuilds it from scratch.
     */
    private final List<NotificationItem> displayedList = new ArrayList<>();
    private NotificationsAdapter adapter;

    /**
     * Compared with equals in applyFilter; any value outside these four would match no branch, and
     * the list would show empty.
     */
    private String activeFilter = "ALL"; // "ALL", "UNREAD", "PAYMENTS", "ALERTS"

    /**
     * Plain mutable holder for one notification. Its fields are public and are changed in place
     * when an item is marked read.
     */
    public static class NotificationItem {
        public int id;
        public String title;
        public String body;
        public String type;
        public boolean isRead;
        public String createdAt;

        /**
         * Uses opt getters, so a missing key falls back to a default instead of throwing. A
         * missing id falls back to the current time in milliseconds cast to int. Returns null only
         * for a null object.
         */
        public static NotificationItem fromJson(JSONObject obj) {
            if (obj == null) return null;
            NotificationItem item = new NotificationItem();
            item.id = obj.optInt("id", (int) System.currentTimeMillis());
            item.title = obj.optString("title", "Notification");
            item.body = obj.optString("body", "");
            item.type = obj.optString("type", "GENERAL");
            item.isRead = obj.optBoolean("is_read", false);
            item.createdAt = obj.optString("created_at", "Just now");
            return item;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ApiClient.init(this);

        // Order matters here: the views and the adapter must exist before the chips get listeners,
        // and before the fetch callback calls applyFilter.
        initViews();
        setupFilterChips();
        fetchNotifications();
    }

    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar_notifications);
        toolbar.setNavigationOnClickListener(v -> finish());

        btnMarkAllRead = findViewById(R.id.btn_notif_mark_all_read);
        recyclerView = findViewById(R.id.recycler_notifications);
        emptyLayout = findViewById(R.id.layout_empty_notifications);
        progressBar = findViewById(R.id.progress_notifications);

        chipAll = findViewById(R.id.chip_notif_all);
        chipUnread = findViewById(R.id.chip_notif_unread);
        chipPayments = findViewById(R.id.chip_notif_payments);
        chipAlerts = findViewById(R.id.chip_notif_alerts);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationsAdapter();
        recyclerView.setAdapter(adapter);

        btnMarkAllRead.setOnClickListener(v -> markAllAsRead());
    }

    private void setupFilterChips() {
        // One listener is shared by all four chips and branches on the clicked view's id. Every
        // chip is reset first, then only the clicked one is highlighted. The list is refiltered
        // from allList without a new fetch.
        View.OnClickListener chipListener = v -> {
            // Reset styles
            resetChipStyles();
            
            int id = v.getId();
            if (id == R.id.chip_notif_all) {
                activeFilter = "ALL";
                highlightChip(chipAll);
            } else if (id == R.id.chip_notif_unread) {
                activeFilter = "UNREAD";
                highlightChip(chipUnread);
            } else if (id == R.id.chip_notif_payments) {
                activeFilter = "PAYMENTS";
                highlightChip(chipPayments);
            } else if (id == R.id.chip_notif_alerts) {
                activeFilter = "ALERTS";
                highlightChip(chipAlerts);
            }
            applyFilter();
        };

        chipAll.setOnClickListener(chipListener);
        chipUnread.setOnClickListener(chipListener);
        chipPayments.setOnClickListener(chipListener);
        chipAlerts.setOnClickListener(chipListener);
    }

    /**
     * Returns all four chips to the unselected drawable and text colour, so that highlightChip can
     * then mark exactly one.
     */
    private void resetChipStyles() {
        chipAll.setBackgroundResource(R.drawable.bg_chip_unselected);
        chipAll.setTextColor(0xFF4B5563);
        chipUnread.setBackgroundResource(R.drawable.bg_chip_unselected);
        chipUnread.setTextColor(0xFF4B5563);
        chipPayments.setBackgroundResource(R.drawable.bg_chip_unselected);
        chipPayments.setTextColor(0xFF4B5563);
        chipAlerts.setBackgroundResource(R.drawable.bg_chip_unselected);
        chipAlerts.setTextColor(0xFF4B5563);
    }

    private void highlightChip(TextView chip) {
        chip.setBackgroundResource(R.drawable.bg_chip_selected);
        chip.setTextColor(0xFF5A0C22);
    }

    /**
     * Shows the spinner, requests /notifications, and on success replaces allList with the parsed
     * items array, skipping any entry that is not an object. On error the toast shows the message,
     * and both lists are left as they were.
     */
    private void fetchNotifications() {
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.get("/notifications", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                progressBar.setVisibility(View.GONE);
                JSONArray items = data.optJSONArray("items");
                // Cleared only on the success path, so a failed refresh keeps the previous items
                // on screen.
                allList.clear();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.optJSONObject(i);
                        if (obj != null) {
                            NotificationItem item = NotificationItem.fromJson(obj);
                            if (item != null) allList.add(item);
                        }
                    }
                }

                // Show a welcome entry when the server returns no notifications
                if (allList.isEmpty()) {
                    // The placeholder goes into allList and is filtered like a real item. It shows
                    // under ALL and UNREAD, and also under PAYMENTS because its body contains
                    // "m-pesa", but not under ALERTS.
                    NotificationItem welcome = new NotificationItem();
                    welcome.id = 1;
                    welcome.title = "Welcome to Acme Lending";
                    welcome.body = "Your customer account is set up with instant M-PESA borrowing and real-time loan tracking.";
                    welcome.type = "GENERAL";
                    welcome.isRead = false;
                    welcome.createdAt = "Today";
                    allList.add(welcome);
                }

                applyFilter();
            }

            @Override
            public void onError(ApiError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(NotificationsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses lowercase substring matches on the title, a space and the body, so partial words count
     * ("overdue" matches "due", "unpaid" matches "paid"). One item can match both categories:
     * "Reminder" with body "KES 500 repayment due" appears under both PAYMENTS and ALERTS.
     */
    private void applyFilter() {
        displayedList.clear();
        for (NotificationItem item : allList) {
            if ("ALL".equals(activeFilter)) {
                displayedList.add(item);
            } else if ("UNREAD".equals(activeFilter)) {
                if (!item.isRead) displayedList.add(item);
            } else if ("PAYMENTS".equals(activeFilter)) {
                String textLower = (item.title + " " + item.body).toLowerCase();
                if (textLower.contains("repay") || textLower.contains("mpesa") || textLower.contains("m-pesa") || textLower.contains("disburs") || textLower.contains("paid")) {
                    displayedList.add(item);
                }
            } else if ("ALERTS".equals(activeFilter)) {
                String textLower = (item.title + " " + item.body).toLowerCase();
                if (textLower.contains("due") || textLower.contains("reminder") || textLower.contains("warning") || textLower.contains("alert")) {
                    displayedList.add(item);
                }
            }
        }

        // Exactly one of the two views is visible. This branch also covers a filter that matches
        // nothing while allList is not empty.
        if (displayedList.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends {"all": true} to the server. Whether the call succeeds or fails, every item in allList
     * is set read locally and the list is refiltered, so the screen shows everything as read
     * either way. Only the success path shows a toast.
     */
    private void markAllAsRead() {
        // Post to mark all read
        JSONObject body = new JSONObject();
        // put declares a checked JSONException; the catch exists to satisfy that declaration for
        // this literal key and value.
        try { body.put("all", true); } catch (Exception ignored) {}

        ApiClient.post("/notifications/read", body, true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                Toast.makeText(NotificationsActivity.this, "All marked as read", Toast.LENGTH_SHORT).show();
                for (NotificationItem item : allList) {
                    item.isRead = true;
                }
                applyFilter();
            }

            @Override
            public void onError(ApiError error) {
                // Fallback locally
                for (NotificationItem item : allList) {
                    item.isRead = true;
                }
                applyFilter();
            }
        });
    }

    private void markSingleAsRead(NotificationItem item) {
        // Returns early for an item that is already read, so repeated taps send no further
        // requests.
        if (item.isRead) return;
        item.isRead = true;
        // A plain refresh rather than a refilter, so under UNREAD the item stays listed, now
        // without its dot, until applyFilter next runs.
        adapter.notifyDataSetChanged();

        JSONObject body = new JSONObject();
        try { body.put("id", item.id); } catch (Exception ignored) {}

        // The local flag is already set before this call, and no callback is passed, so this
        // screen never learns the outcome of the request.
        ApiClient.post("/notifications/read", body, true, null); // fire and forget
    }

    /**
     * The caller passes the notification body. The method looks in it for an amount, defaulting to
     * 2500, and opens the payment dialog. On confirmation it posts the amount and receipt to
     * /payments, and refetches the list on success.
     */
    private void promptMpesaPayment(String loanRef) {
        // Launch STK Dialog
        double defaultAmount = 2500.0;
        try {
            // The first figure after KSh or KES, commas dropped ("KES 4,800" gives 4800)
            Matcher m = Pattern.compile("(?:KSh|KES)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)").matcher(loanRef);
            // With "Pay KSh1,250.50 today", group 1 is "1,250.50" and p becomes 1250.5. Text with
            // no KSh or KES tag gives p = 0.
            double p = m.find() ? Double.parseDouble(m.group(1).replace(",", "")) : 0;
            // No figure, or a zero one, keeps the default amount.
            if (p > 0) defaultAmount = p;
        } catch (Exception ignored) {}

        MpesaStkDialog.show(this, "Loan Repayment", "EC-LOAN", defaultAmount, new MpesaStkDialog.StkCallback() {
            @Override
            public void onConfirmed(String mpesaRef, double amount) {
                // POST payment
                JSONObject payload = new JSONObject();
                try {
                    // Posts the amount the dialog reports back, not defaultAmount.
                    payload.put("amount", amount);
                    payload.put("mpesa_receipt", mpesaRef);
                    payload.put("source", "NOTIFICATION_STK");
                } catch (Exception ignored) {}

                ApiClient.post("/payments", payload, true, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        Toast.makeText(NotificationsActivity.this, "Payment successful! Receipt: " + mpesaRef, Toast.LENGTH_LONG).show();
                        // The refetch rebuilds allList from the server, which replaces any read
                        // flags that were set only locally.
                        fetchNotifications(); // Refresh list
                    }
                    @Override
                    public void onError(ApiError error) {
                        Toast.makeText(NotificationsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancelled() {}
        });
    }

    /**
     * Keeps no list of its own. Counts and rows come from displayedList, so that list must be
     * rebuilt before notifyDataSetChanged is called.
     */
    private class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_card, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            NotificationItem item = displayedList.get(position);
            holder.tvTitle.setText(item.title);
            holder.tvBody.setText(item.body);
            holder.tvTime.setText(item.createdAt);

            holder.unreadDot.setVisibility(item.isRead ? View.GONE : View.VISIBLE);

            // Card styling based on unread
            if (!item.isRead) {
                holder.card.setCardBackgroundColor(0xFFFFFFFF);
                holder.card.setStrokeColor(0xFFCBD5E1);
            } else {
                holder.card.setCardBackgroundColor(0xFFFFFFFF);
                holder.card.setStrokeColor(0xFFE5E7EB);
            }

            // Icon Tinting based on content
            String text = (item.title + " " + item.body).toLowerCase();
            // The checks run in order, so a payment word wins over a due word: "repayment due"
            // gets the payment icon. These keywords differ from the filters: "received" counts
            // here, while "paid" and "m-pesa" do not.
            if (text.contains("repay") || text.contains("mpesa") || text.contains("received") || text.contains("disburs")) {
                holder.iconBg.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFDCFCE7)); // Green bg
                holder.imgIcon.setImageResource(R.drawable.ic_mpesa);
                holder.imgIcon.setColorFilter(0xFF15803D); // Green icon
            } else if (text.contains("due") || text.contains("reminder") || text.contains("overdue")) {
                holder.iconBg.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFFEF3C7)); // Amber bg
                holder.imgIcon.setImageResource(R.drawable.ic_calendar);
                holder.imgIcon.setColorFilter(0xFFB45309); // Amber icon
            } else {
                // Default bell
                holder.iconBg.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
                holder.imgIcon.setImageResource(R.drawable.ic_notification_bell);
                holder.imgIcon.setColorFilter(0xFF5A0C22);
            }

            // Set Action Button visibility based on content
            boolean needsPayment = text.contains("due") || text.contains("repay") || text.contains("installment");
            // Rows are recycled and the listener is set again on every bind. The else branch must
            // hide the button so that it does not carry over to an item without these words.
            if (needsPayment) {
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setText("Pay with M-PESA Now");
                holder.btnAction.setOnClickListener(v -> {
                    // Marks the item read first, then passes the body, which is the text
                    // promptMpesaPayment parses for an amount.
                    markSingleAsRead(item);
                    promptMpesaPayment(item.body);
                });
            } else {
                holder.btnAction.setVisibility(View.GONE);
            }

            // A tap anywhere on the row marks the item read and opens a dialog with the full body
            // and the time.
            holder.itemView.setOnClickListener(v -> {
                markSingleAsRead(item);
                new MaterialAlertDialogBuilder(NotificationsActivity.this)
                        .setTitle(item.title)
                        .setMessage(item.body + "\n\nReceived: " + item.createdAt)
                        .setPositiveButton("Close", null)
                        .show();
            });
        }

        @Override
        public int getItemCount() {
            return displayedList.size();
        }

        /**
         * Looks up the row's views once per inflated row, so binding does not search the view tree
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            FrameLayout iconBg;
            ImageView imgIcon;
            TextView tvTitle, tvTime, tvBody;
            View unreadDot;
            MaterialButton btnAction;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.card_notification_item);
                iconBg = itemView.findViewById(R.id.layout_notif_icon_bg);
                imgIcon = itemView.findViewById(R.id.img_notif_icon);
                tvTitle = itemView.findViewById(R.id.tv_notif_title);
                tvTime = itemView.findViewById(R.id.tv_notif_time);
                tvBody = itemView.findViewById(R.id.tv_notif_body);
                unreadDot = itemView.findViewById(R.id.view_unread_dot);
                btnAction = itemView.findViewById(R.id.btn_notif_action);
            }
        }
    }
}

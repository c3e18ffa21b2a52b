/*
 * Shows a field agent's overdue loans from the arrears report endpoint, lets the agent narrow the
 * list by overdue age and free-text search, call a borrower or start a payment collection, and
 * export a one-page PDF report. fetchReports fills allItems and caches summaryObj, then
 * applyFilters copies the matching subset into displayedItems, which the adapter reads on every
 * bind and count. The filter chips and the search box only change activeFilter or searchQuery and
 * rerun applyFilters, so filtering never refetches from the server. A recorded collection calls
 * fetchReports again, which rebuilds both lists from the new response. The PDF is drawn from
 * allItems and summaryObj, not from the filtered view.
 */
package com.example;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.MpesaStkDialog;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentReportsActivity extends AppCompatActivity {

    private TextView tvTotalArrears, tvTotalDues, tvCountPill;
    private TextView chipAll, chipRecent, chipCritical;
    private EditText etSearch;
    private RecyclerView recyclerView;
    private View emptyLayout;
    private ProgressBar progressBar;

    /**
     * allItems holds every parsed item from the last successful fetch, and displayedItems holds
     * the filtered subset, so adapter positions always index displayedItems.
     */
    private final List<ArrearsItem> allItems = new ArrayList<>();
    private final List<ArrearsItem> displayedItems = new ArrayList<>();
    private ArrearsAdapter adapter;
    /**
     * Stays null until a fetch returns a "summary" object; exportPdf falls back to "KSh 0" and to
     * allItems.size() while it is null.
     */
    private JSONObject summaryObj = null;

    /**
     * Compared by string equality in applyFilters against "RECENT" and "CRITICAL"; "ALL" or any
     * other value lets every item through the age check.
     */
    private String activeFilter = "ALL";
    /**
     * Always stored trimmed and lower-cased, so it can be matched directly against the lower-cased
     * search text built in applyFilters.
     */
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_reports);

        // ApiClient is initialised here so that it is ready before fetchReports issues the first
        // request.
        ApiClient.init(this);
        // initViews must run before setupFilterChips, whose listener uses the chip fields assigned
        // there, and before fetchReports, whose callbacks touch progressBar and the summary text
        // views.
        initViews();
        setupFilterChips();
        fetchReports();
    }

    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar_agent_reports);
        toolbar.setNavigationOnClickListener(v -> finish());

        MaterialButton btnExportPdf = findViewById(R.id.btn_reports_export_pdf);
        btnExportPdf.setOnClickListener(v -> exportPdf());

        tvTotalArrears = findViewById(R.id.tv_reports_total_arrears);
        tvTotalDues = findViewById(R.id.tv_reports_total_dues);
        tvCountPill = findViewById(R.id.tv_reports_count_pill);
        etSearch = findViewById(R.id.et_reports_search);

        chipAll = findViewById(R.id.chip_arrears_all);
        chipRecent = findViewById(R.id.chip_arrears_recent);
        chipCritical = findViewById(R.id.chip_arrears_critical);

        recyclerView = findViewById(R.id.recycler_arrears_report);
        emptyLayout = findViewById(R.id.layout_empty_arrears);
        progressBar = findViewById(R.id.progress_reports);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ArrearsAdapter();
        recyclerView.setAdapter(adapter);

        // Filtering reruns on every keystroke; for example, typing " Ann " stores "ann", which is
        // then matched as a substring.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s != null ? s.toString().trim().toLowerCase() : "";
                applyFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void setupFilterChips() {
        // One listener serves all three chips: it resets each chip to the unselected look and then
        // highlights only the tapped one by view id, so exactly one chip looks selected after each
        // tap.
        View.OnClickListener listener = v -> {
            chipAll.setBackgroundResource(R.drawable.bg_chip_unselected);
            chipAll.setTextColor(0xFF4B5563);
            chipRecent.setBackgroundResource(R.drawable.bg_chip_unselected);
            chipRecent.setTextColor(0xFF4B5563);
            chipCritical.setBackgroundResource(R.drawable.bg_chip_unselected);
            chipCritical.setTextColor(0xFF4B5563);

            int id = v.getId();
            if (id == R.id.chip_arrears_all) {
                activeFilter = "ALL";
                chipAll.setBackgroundResource(R.drawable.bg_chip_selected);
                chipAll.setTextColor(0xFF5A0C22); // Plum filter color
            } else if (id == R.id.chip_arrears_recent) {
                activeFilter = "RECENT";
                chipRecent.setBackgroundResource(R.drawable.bg_chip_selected);
                chipRecent.setTextColor(0xFF5A0C22);
            } else if (id == R.id.chip_arrears_critical) {
                activeFilter = "CRITICAL";
                chipCritical.setBackgroundResource(R.drawable.bg_chip_selected);
                chipCritical.setTextColor(0xFF5A0C22);
            }
            // Runs after activeFilter is updated, so the list reflects the newly chosen chip.
            applyFilters();
        };
        chipAll.setOnClickListener(listener);
        chipRecent.setOnClickListener(listener);
        chipCritical.setOnClickListener(listener);
    }

    private void fetchReports() {
        // The bar stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.get("/agent/reports/arrears", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                progressBar.setVisibility(View.GONE);

                // If the response has no summary, summaryObj becomes null and the header texts
                // keep whatever they showed before.
                summaryObj = data.optJSONObject("summary");
                if (summaryObj != null) {
                    tvTotalArrears.setText(ApiClient.formatMoney(summaryObj.optString("total_arrears", "0.00")));
                    tvTotalDues.setText("Total Field Portfolio Dues: " + ApiClient.formatMoney(summaryObj.optString("total_dues", "0.00")));
                    int cnt = summaryObj.optInt("overdue_count", 0);
                    // Picks the singular form only for exactly one: 1 gives "1 Overdue Client",
                    // while 0 or 3 give "Clients".
                    tvCountPill.setText(cnt + (cnt == 1 ? " Overdue Client" : " Overdue Clients"));
                }

                JSONArray items = data.optJSONArray("items");
                // The list is cleared before parsing, so a refresh replaces the old items rather
                // than appending; a missing "items" array leaves it empty, and entries that are
                // not objects are skipped.
                allItems.clear();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.optJSONObject(i);
                        if (obj != null) {
                            ArrearsItem item = ArrearsItem.fromJson(obj);
                            if (item != null) allItems.add(item);
                        }
                    }
                }
                // Re-applies the current chip and search text to the fresh data.
                applyFilters();
            }

            @Override
            public void onError(ApiError error) {
                // On error, allItems, displayedItems and summaryObj keep their previous contents.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(AgentReportsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * RECENT keeps items with daysOverdue of 30 or less and CRITICAL keeps those above 30, so 30
     * days counts as recent and 31 as critical, and each item falls into exactly one of the two.
     */
    private void applyFilters() {
        displayedItems.clear();
        for (ArrearsItem item : allItems) {
            // Status/Days Filter
            if ("RECENT".equals(activeFilter) && item.daysOverdue > 30) continue;
            if ("CRITICAL".equals(activeFilter) && item.daysOverdue <= 30) continue;

            // Search query filter
            if (!searchQuery.isEmpty()) {
                // The searchable text joins name, phone, loan number and national id with spaces;
                // for example, the query "0712" matches a phone of "0712345678".
                String full = (item.borrowerName + " " + item.borrowerPhone + " " + item.loanNo + " " + item.nationalId).toLowerCase();
                if (!full.contains(searchQuery)) continue;
            }
            displayedItems.add(item);
        }

        // The empty layout replaces the list whenever no item passes both filters.
        if (displayedItems.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // The whole list is rebuilt on each call, so a full data-set refresh is used instead of
        // item-level notifications.
        adapter.notifyDataSetChanged();
    }

    /**
     * Null or empty numbers are ignored. ACTION_DIAL only opens the dialer with the number filled
     * in and does not place the call, and any exception from startActivity is swallowed, so the
     * screen simply stays as it is.
     */
    private void callClient(String phone) {
        if (phone == null || phone.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + phone));
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    private void promptMpesaCollection(ArrearsItem item) {
        // The prefilled amount is the arrears if positive, otherwise the balance, otherwise 1000;
        // for example, arrears 0 with balance 2500 gives 2500.
        double amt = item.arrearsAmount > 0 ? item.arrearsAmount : item.balance;
        if (amt <= 0) amt = 1000;

        // amt is only the dialog's starting value; the payment is posted with the amount that
        // onConfirmed receives.
        MpesaStkDialog.show(this, "Collect Arrears", item.loanNo, amt, new MpesaStkDialog.StkCallback() {
            @Override
            public void onConfirmed(String mpesaRef, double amount) {
                JSONObject payload = new JSONObject();
                // An exception from put is ignored, so the post still goes out with whichever keys
                // were added.
                try {
                    payload.put("amount", amount);
                    payload.put("mpesa_receipt", mpesaRef);
                    payload.put("loan_no", item.loanNo);
                    payload.put("source", "AGENT_FIELD_COLLECTION");
                } catch (Exception ignored) {}

                ApiClient.post("/payments", payload, true, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        Toast.makeText(AgentReportsActivity.this, "Collection recorded! M-Pesa Ref: " + mpesaRef, Toast.LENGTH_LONG).show();
                        // Reloading clears and re-parses allItems and then re-applies the current
                        // filters, so the summary and the list reflect the recorded payment.
                        fetchReports(); // Refresh arrears
                    }
                    @Override
                    public void onError(ApiError error) {
                        Toast.makeText(AgentReportsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onCancelled() {}
        });
    }

    private void exportPdf() {
        try {
            PdfDocument pdfDocument = new PdfDocument();
            // A single 595 by 842 point page, which is A4 size at 72 points per inch; everything
            // below is drawn on that one page.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            Paint headerPaint = new Paint();
            headerPaint.setColor(Color.rgb(90, 12, 34)); // Plum
            headerPaint.setTextSize(20f);
            headerPaint.setFakeBoldText(true);

            Paint subPaint = new Paint();
            subPaint.setColor(Color.rgb(107, 114, 128));
            subPaint.setTextSize(11f);

            Paint boldPaint = new Paint();
            boldPaint.setColor(Color.rgb(10, 37, 64));
            boldPaint.setTextSize(12f);
            boldPaint.setFakeBoldText(true);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.rgb(31, 41, 55));
            textPaint.setTextSize(10f);

            Paint linePaint = new Paint();
            linePaint.setColor(Color.rgb(229, 231, 235));
            linePaint.setStrokeWidth(1f);

            // y is the baseline of the next line of text and advances by a fixed step after each
            // line; the table rows start at y 244.
            int y = 40;
            canvas.drawText("BRIGHTFIELD FINANCE CO.", 40, y, headerPaint);
            y += 18;
            canvas.drawText("Field Portfolio & Arrears Detailed Report", 40, y, subPaint);
            y += 14;
            String dateStr = new SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault()).format(new Date());
            canvas.drawText("Generated on: " + dateStr, 40, y, subPaint);
            y += 20;
            canvas.drawLine(40, y, 555, y, linePaint);
            y += 22;

            // Pull totals
            String totArrears = summaryObj != null ? ApiClient.formatMoney(summaryObj.optString("total_arrears", "0.00")) : "KSh 0";
            String totDues = summaryObj != null ? ApiClient.formatMoney(summaryObj.optString("total_dues", "0.00")) : "KSh 0";
            // Prefers the server's overdue_count and falls back to the number of loaded items when
            // the key is absent or there is no summary.
            int count = summaryObj != null ? summaryObj.optInt("overdue_count", allItems.size()) : allItems.size();

            canvas.drawText("PORTFOLIO SUMMARY", 40, y, boldPaint);
            y += 16;
            canvas.drawText("• Total Portfolio In Arrears: " + totArrears, 40, y, textPaint);
            y += 14;
            canvas.drawText("• Total Field Portfolio Dues: " + totDues, 40, y, textPaint);
            y += 14;
            canvas.drawText("• Overdue Borrowers: " + count, 40, y, textPaint);
            y += 22;
            canvas.drawLine(40, y, 555, y, linePaint);
            y += 20;

            canvas.drawText("BORROWER ARREARS BREAKDOWN", 40, y, boldPaint);
            y += 20;

            Paint thPaint = new Paint();
            thPaint.setColor(Color.rgb(10, 37, 64));
            thPaint.setTextSize(10f);
            thPaint.setFakeBoldText(true);
            // These column x positions (40, 200, 290, 370, 470) must match the ones used for the
            // rows in the loop below.
            canvas.drawText("Borrower Name", 40, y, thPaint);
            canvas.drawText("Loan Ref", 200, y, thPaint);
            canvas.drawText("Overdue", 290, y, thPaint);
            canvas.drawText("Arrears (KSh)", 370, y, thPaint);
            canvas.drawText("Total Due", 470, y, thPaint);
            y += 8;
            canvas.drawLine(40, y, 555, y, linePaint);
            y += 16;

            for (ArrearsItem item : allItems) {
                // Rows advance by 18 from y 244 and stop once y passes 780, so at most 30 items
                // are drawn and any later items do not appear on the page.
                if (y > 780) break;
                canvas.drawText(item.borrowerName, 40, y, textPaint);
                canvas.drawText(item.loanNo, 200, y, textPaint);
                canvas.drawText(item.daysOverdue + " days", 290, y, textPaint);
                // %,.0f rounds to whole units and groups thousands in the default locale; for
                // example, 12345.6 becomes "12,346".
                canvas.drawText(String.format("%,.0f", item.arrearsAmount), 370, y, textPaint);
                canvas.drawText(String.format("%,.0f", item.balance), 470, y, textPaint);
                y += 18;
            }

            // The footer is always placed at y 800, whatever the number of rows drawn.
            y = 800;
            canvas.drawLine(40, y, 555, y, linePaint);
            canvas.drawText("Confidential • Brightfield Finance Co. • Official Operations Document", 40, y + 15, subPaint);

            pdfDocument.finishPage(page);

            // Reports go under the app's internal files directory; the millisecond timestamp in
            // the name makes each export a new file.
            File pdfDir = new File(getFilesDir(), "reports");
            if (!pdfDir.exists()) pdfDir.mkdirs();
            File pdfFile = new File(pdfDir, "Field_Portfolio_Report_" + System.currentTimeMillis() + ".pdf");
            // The page must be finished before writeTo, and the document is closed only after
            // writing, also when writing fails.
            try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                pdfDocument.writeTo(fos);
            } finally {
                pdfDocument.close();
            }

            // getUriForFile needs a FileProvider registered with this authority whose paths cover
            // the reports directory; otherwise it throws and the catch below shows the message.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdfFile);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, "application/pdf");
            // The read grant lets the chosen viewer app open the content URI without any storage
            // permission.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(viewIntent, "Open Portfolio Report PDF"));

        } catch (Exception e) {
            Toast.makeText(this, "Failed to generate PDF: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Internal Models and Adapters
    public static class ArrearsItem {
        /**
         * Filled only by fromJson, so the string fields are never null when read by the adapter
         * and the search filter.
         */
        public String borrowerName, borrowerPhone, nationalId, loanNo, dueDate;
        public double principal, balance, arrearsAmount;
        public int daysOverdue;

        public static ArrearsItem fromJson(JSONObject obj) {
            // Returns null for null input, which the fetch loop checks for before adding.
            if (obj == null) return null;
            ArrearsItem item = new ArrearsItem();
            item.borrowerName = obj.optString("borrower_name", "Borrower");
            item.borrowerPhone = obj.optString("borrower_phone", "");
            item.nationalId = obj.optString("national_id", "");
            item.loanNo = obj.optString("loan_no", "EC-L000");
            item.principal = obj.optDouble("amount", 0.0);
            item.balance = obj.optDouble("balance", 0.0);
            // Defaults to the balance, so an object with only "balance": 5000 gets an
            // arrearsAmount of 5000.
            item.arrearsAmount = obj.optDouble("arrears_amount", item.balance);
            // A missing days_overdue becomes 1, so such an item counts as RECENT and gets the
            // amber pill.
            item.daysOverdue = obj.optInt("days_overdue", 1);
            item.dueDate = obj.optString("due_date", "Past Due");
            return item;
        }
    }

    /**
     * A non-static inner class, so it can read displayedItems and call callClient and
     * promptMpesaCollection on the activity.
     */
    private class ArrearsAdapter extends RecyclerView.Adapter<ArrearsAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_arrears_loan, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ArrearsItem item = displayedItems.get(position);
            holder.tvName.setText(item.borrowerName);
            // An empty phone shows as "No phone", while an empty national id still shows the " •
            // ID " suffix with nothing after it.
            holder.tvPhoneId.setText((item.borrowerPhone.isEmpty() ? "No phone" : item.borrowerPhone) + " • ID " + item.nationalId);
            holder.tvLoanNo.setText(item.loanNo);
            // The double is passed as text through String.valueOf, so formatMoney receives strings
            // such as "1500.0".
            holder.tvArrearsAmt.setText(ApiClient.formatMoney(String.valueOf(item.arrearsAmount)));
            holder.tvTotalBalance.setText(ApiClient.formatMoney(String.valueOf(item.balance)));
            holder.tvDaysPill.setText(item.daysOverdue + " Days Overdue");

            // Color code the overdue pill
            if (item.daysOverdue > 30) {
                holder.tvDaysPill.setBackgroundTintList(ColorStateList.valueOf(0xFFFEE2E2)); // Red bg
                holder.tvDaysPill.setTextColor(0xFFDC2626);
            } else {
                holder.tvDaysPill.setBackgroundTintList(ColorStateList.valueOf(0xFFFEF3C7)); // Amber bg
                holder.tvDaysPill.setTextColor(0xFFB45309);
            }

            // Listeners are set again on every bind because holders are recycled, and each lambda
            // captures the item for this position.
            holder.btnCall.setOnClickListener(v -> callClient(item.borrowerPhone));
            holder.btnPromptStk.setOnClickListener(v -> promptMpesaCollection(item));
        }

        @Override
        public int getItemCount() { return displayedItems.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvPhoneId, tvLoanNo, tvArrearsAmt, tvTotalBalance, tvDaysPill;
            MaterialButton btnCall, btnPromptStk;

            /**
             * Looks up the row's views once per inflated layout, so binding does no view lookups.
             */
            ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_arrears_borrower_name);
                tvPhoneId = itemView.findViewById(R.id.tv_arrears_phone_id);
                tvDaysPill = itemView.findViewById(R.id.tv_arrears_days_pill);
                tvArrearsAmt = itemView.findViewById(R.id.tv_arrears_amount);
                tvTotalBalance = itemView.findViewById(R.id.tv_arrears_total_balance);
                tvLoanNo = itemView.findViewById(R.id.tv_arrears_loan_no);
                btnCall = itemView.findViewById(R.id.btn_arrears_call);
                btnPromptStk = itemView.findViewById(R.id.btn_arrears_prompt_stk);
            }
        }
    }
}

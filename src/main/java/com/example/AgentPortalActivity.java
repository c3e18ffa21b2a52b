/*
 * Runs a field agent's portal screen: four tab views under one bottom navigation bar, filled from
 * three server requests and from drafts kept on the device. Server applicants and local drafts are
 * merged into one customer list, which is filtered by a status key and a lowercase search text and
 * drawn as inflated table rows. The arrears request fills summary counters and a list of overdue
 * loans, which the Reports tab lists, searches and renders into a one-page PDF. The fetches are
 * started in onCreate and again in onResume unless the PIN lock applies. Each callback redraws its
 * part from lists kept in fields, so any tab can be rebuilt at any time.
 */
package com.example;

import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.data.Applicant;
import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.DraftManager;
import com.example.util.MpesaStkDialog;
import com.example.util.SessionManager;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every view reference and data list as a field so that network callbacks and listeners can
 * redraw any tab. The views are looked up once in initViews, and that must happen before any
 * setup, load or fetch method touches them.
 */
public class AgentPortalActivity extends AppCompatActivity {

    private SessionManager sessionManager;

    // Top Toolbar and Tier Badge
    private MaterialToolbar toolbar;
    private TextView tvHeaderTier;

    // Bottom Nav and containers
    private BottomNavigationView bottomNav;
    private View viewDashboard;
    private View viewCustomers;
    private View viewReports;
    private View viewProfile;

    // --------------------------------------------------------------------------
    // Dashboard Tab Views
    // --------------------------------------------------------------------------
    private TextView tvDashAgentName;
    private TextView tvDashAgentBadge;
    private TextView tvDashTargetPercent;
    private TextView tvDashTargetCurrent;
    private TextView tvDashTargetGoal;
    private LinearProgressIndicator pbDashTarget;
    
    private TextView tvDashStatTotal;
    private TextView tvDashStatCommission;
    private TextView tvDashStatApprovalRate;
    private TextView tvDashStatDisbursed;

    private TextView tvDashShortcutCustomersSub;
    private TextView tvDashShortcutReportsSub;
    private TextView tvDashDraftsCount;
    private MaterialButton btnDashStartOnboard;

    // --------------------------------------------------------------------------
    // Unified Customer Table Tab Views
    // --------------------------------------------------------------------------
    private MaterialButton btnTableNewCustomer;
    private EditText etTableSearch;
    private ImageButton btnTableSearchClear;
    private TextView chipFilterAll;
    private TextView chipFilterApproved;
    private TextView chipFilterPending;
    private TextView chipFilterDrafts;
    private TextView chipFilterIncomplete;
    private TextView chipFilterRejected;
    private TextView tvTableRecordsCount;
    private LinearLayout layoutTableRows;
    private LinearLayout layoutTableEmptyState;
    private TextView tvTableEmptyMessage;

    // --------------------------------------------------------------------------
    // Reports / Field Arrears Tab Views
    // --------------------------------------------------------------------------
    private TextView tvRepTotalArrears;
    private TextView tvRepTotalDues;
    private TextView tvRepOverdueCount;
    private TextView tvRepClientCountBadge;
    private EditText etRepSearch;
    private LinearLayout layoutRepLoansList;
    private LinearLayout layoutRepEmptyState;
    private MaterialButton btnReportsExportPdf;

    // --------------------------------------------------------------------------
    // Profile Tab Views
    // --------------------------------------------------------------------------
    private TextView tvProfAvatarInitial;
    private TextView tvProfName;
    private TextView tvProfRole;
    private TextView tvProfCodeBadge;
    private TextView tvProfBranchBadge;
    private TextView tvProfCommissionVal;
    private TextView tvProfPhone;
    private TextView tvProfNationalId;
    private TextView tvProfDraftsSummary;
    private MaterialButton btnProfWithdraw;
    private MaterialButton btnProfManageDrafts;
    private MaterialButton btnProfChangePin;
    private MaterialButton btnProfCallHq;
    private MaterialButton btnProfLogout;

    // Data Registers
    private final List<Applicant> onlineApplicants = new ArrayList<>();
    /**
     * Refilled from DraftManager by loadOfflineDrafts each time the applicant fetch finishes,
     * whether it succeeds or fails.
     */
    private final List<DraftManager.Draft> offlineDrafts = new ArrayList<>();
    /**
     * Rebuilt from onlineApplicants and offlineDrafts by buildUnifiedCustomerList.
     * renderCustomerTable only reads it, so filtering never removes items from it.
     */
    private final List<UnifiedCustomerItem> unifiedCustomers = new ArrayList<>();
    /**
     * Overdue loan objects from the last successful arrears fetch, or one sample entry after a
     * failed fetch. Both renderArrearsLoans and the PDF export read it.
     */
    private final List<JSONObject> overdueLoansList = new ArrayList<>();

    // Filter & Search settings
    private String currentStatusFilter = "ALL";
    /**
     * The search watcher keeps this trimmed and lowercased, so rendering can compare it directly
     * with a lowercased target. The status key above holds one of the chip keys, and ALL means no
     * status filter.
     */
    private String currentSearchQuery = "";

    // Summary reference
    private JSONObject currentArrearsSummary = null;

    /**
     * ApiClient is initialised before any request is made. initViews must run before the setup and
     * load methods, because they dereference the view fields it assigns. The three requests are
     * asynchronous and each callback redraws its own views whenever it returns, in any order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_portal);

        // Initialize API client and session manager
        ApiClient.init(this);
        sessionManager = SessionManager.getInstance(this);

        // Layout initialization
        initViews();
        setupNavigation();
        setupTableSearchAndFilters();
        setupDashboardListeners();
        setupReportsListeners();
        setupProfileListeners();

        // Preload data
        loadAgentProfileInfo();
        fetchAgentDashboard();
        fetchApplicants();
        fetchArrearsReport();
    }

    /**
     * When the session says the app should lock, the PIN screen is opened with APP_LOCK set. The
     * method then returns before any refetch, so nothing is refreshed on that resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Check security PIN lock status
        if (sessionManager.shouldLockApp()) {
            Intent i = new Intent(this, PinLockActivity.class);
            i.putExtra("APP_LOCK", true);
            startActivity(i);
            return;
        }

        // The server list is refetched, and the table rebuilt with the drafts, which may have
        // changed while away
        fetchApplicants();
        
        // Refresh server counters
        fetchAgentDashboard();
        // onResume also runs right after onCreate, so on first launch these three requests are
        // made twice.
        fetchArrearsReport();
    }

    /**
     * Records that the app went to the background; this is paired with the shouldLockApp check in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sessionManager.recordAppBackgrounded();
    }

    /**
     * Back from any tab other than the dashboard returns to the dashboard tab instead of leaving.
     * Only on the dashboard does it fall through to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (bottomNav != null && bottomNav.getSelectedItemId() != R.id.nav_agent_dashboard) {
            bottomNav.setSelectedItemId(R.id.nav_agent_dashboard);
        } else {
            super.onBackPressed();
        }
    }

    // --------------------------------------------------------------------------
    // Layout Initialization
    // --------------------------------------------------------------------------
    private void initViews() {
        // Each tab's widgets are looked up inside that tab's container rather than the whole
        // activity, so the container lookups must succeed first. The toolbar's navigation icon
        // closes the whole activity.
        toolbar = findViewById(R.id.toolbar_agent_portal);
        toolbar.setNavigationOnClickListener(v -> finish());

        tvHeaderTier = findViewById(R.id.tv_header_agent_tier);

        bottomNav = findViewById(R.id.agent_bottom_navigation);
        viewDashboard = findViewById(R.id.view_agent_dashboard);
        viewCustomers = findViewById(R.id.view_agent_customers);
        viewReports = findViewById(R.id.view_agent_reports);
        viewProfile = findViewById(R.id.view_agent_profile);

        // Dashboard Views
        tvDashAgentName = viewDashboard.findViewById(R.id.tv_dash_agent_name);
        tvDashAgentBadge = viewDashboard.findViewById(R.id.tv_dash_agent_badge);
        tvDashTargetPercent = viewDashboard.findViewById(R.id.tv_dash_target_percent);
        tvDashTargetCurrent = viewDashboard.findViewById(R.id.tv_dash_target_current);
        tvDashTargetGoal = viewDashboard.findViewById(R.id.tv_dash_target_goal);
        pbDashTarget = viewDashboard.findViewById(R.id.pb_dash_target);

        tvDashStatTotal = viewDashboard.findViewById(R.id.tv_dash_stat_total);
        tvDashStatCommission = viewDashboard.findViewById(R.id.tv_dash_stat_commission);
        tvDashStatApprovalRate = viewDashboard.findViewById(R.id.tv_dash_stat_approval_rate);
        tvDashStatDisbursed = viewDashboard.findViewById(R.id.tv_dash_stat_disbursed);

        tvDashShortcutCustomersSub = viewDashboard.findViewById(R.id.tv_dash_shortcut_customers_sub);
        tvDashShortcutReportsSub = viewDashboard.findViewById(R.id.tv_dash_shortcut_reports_sub);
        tvDashDraftsCount = viewDashboard.findViewById(R.id.tv_dash_drafts_count);
        btnDashStartOnboard = viewDashboard.findViewById(R.id.btn_dash_start_onboard);

        // Customers Table Views
        btnTableNewCustomer = viewCustomers.findViewById(R.id.btn_table_new_customer);
        etTableSearch = viewCustomers.findViewById(R.id.et_table_search);
        btnTableSearchClear = viewCustomers.findViewById(R.id.btn_table_search_clear);

        chipFilterAll = viewCustomers.findViewById(R.id.chip_filter_all);
        chipFilterApproved = viewCustomers.findViewById(R.id.chip_filter_approved);
        chipFilterPending = viewCustomers.findViewById(R.id.chip_filter_pending);
        chipFilterDrafts = viewCustomers.findViewById(R.id.chip_filter_drafts);
        chipFilterIncomplete = viewCustomers.findViewById(R.id.chip_filter_incomplete);
        chipFilterRejected = viewCustomers.findViewById(R.id.chip_filter_rejected);

        tvTableRecordsCount = viewCustomers.findViewById(R.id.tv_table_records_count);
        layoutTableRows = viewCustomers.findViewById(R.id.layout_table_rows);
        layoutTableEmptyState = viewCustomers.findViewById(R.id.layout_table_empty_state);
        tvTableEmptyMessage = viewCustomers.findViewById(R.id.tv_table_empty_message);

        // Reports / Arrears Views
        tvRepTotalArrears = viewReports.findViewById(R.id.tv_rep_total_arrears);
        tvRepTotalDues = viewReports.findViewById(R.id.tv_rep_total_dues);
        tvRepOverdueCount = viewReports.findViewById(R.id.tv_rep_overdue_count);
        tvRepClientCountBadge = viewReports.findViewById(R.id.tv_rep_client_count_badge);
        etRepSearch = viewReports.findViewById(R.id.et_rep_search);
        layoutRepLoansList = viewReports.findViewById(R.id.layout_rep_loans_list);
        layoutRepEmptyState = viewReports.findViewById(R.id.layout_rep_empty_state);
        btnReportsExportPdf = viewReports.findViewById(R.id.btn_reports_export_pdf);

        // Profile Views
        tvProfAvatarInitial = viewProfile.findViewById(R.id.tv_prof_avatar_initial);
        tvProfName = viewProfile.findViewById(R.id.tv_prof_name);
        tvProfRole = viewProfile.findViewById(R.id.tv_prof_role);
        tvProfCodeBadge = viewProfile.findViewById(R.id.tv_prof_code_badge);
        tvProfBranchBadge = viewProfile.findViewById(R.id.tv_prof_branch_badge);
        tvProfCommissionVal = viewProfile.findViewById(R.id.tv_prof_commission_val);
        tvProfPhone = viewProfile.findViewById(R.id.tv_prof_phone);
        tvProfNationalId = viewProfile.findViewById(R.id.tv_prof_national_id);
        tvProfDraftsSummary = viewProfile.findViewById(R.id.tv_prof_drafts_summary);
        btnProfWithdraw = viewProfile.findViewById(R.id.btn_prof_withdraw);
        btnProfManageDrafts = viewProfile.findViewById(R.id.btn_prof_manage_drafts);
        btnProfChangePin = viewProfile.findViewById(R.id.btn_prof_change_pin);
        btnProfCallHq = viewProfile.findViewById(R.id.btn_prof_call_hq);
        btnProfLogout = viewProfile.findViewById(R.id.btn_prof_logout);
    }

    /**
     * Switching to a tab rebuilds or redraws its content from the fields, so the tab shows the
     * latest fetched data. Returning true marks the item selected, while an unknown id returns
     * false and the selection stays where it was.
     */
    private void setupNavigation() {
        bottomNav.setElevation(0f);
        bottomNav.setBackgroundColor(Color.WHITE);
        bottomNav.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        bottomNav.setItemActiveIndicatorEnabled(false);
        
        // Make the circular selection indicator completely transparent to show pure background
        bottomNav.setItemActiveIndicatorColor(ColorStateList.valueOf(0x00000000));

        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_agent_dashboard) {
                showTab(viewDashboard);
                toolbar.setTitle("Agent Performance Dashboard");
                return true;
            } else if (id == R.id.nav_agent_customers) {
                showTab(viewCustomers);
                toolbar.setTitle("My Customers Directory");
                buildUnifiedCustomerList(); // Ensure list is up-to-date
                return true;
            } else if (id == R.id.nav_agent_reports) {
                showTab(viewReports);
                toolbar.setTitle("Field Portfolio & Arrears");
                renderArrearsLoans();
                return true;
            } else if (id == R.id.nav_agent_profile) {
                showTab(viewProfile);
                toolbar.setTitle("Agent Profile & Settings");
                updateProfileDraftsSummary();
                return true;
            }
            return false;
        });
    }

    /**
     * Hides all four containers before showing the chosen one, so exactly one tab is visible
     * whichever was visible before.
     */
    private void showTab(View activeView) {
        viewDashboard.setVisibility(View.GONE);
        viewCustomers.setVisibility(View.GONE);
        viewReports.setVisibility(View.GONE);
        viewProfile.setVisibility(View.GONE);

        activeView.setVisibility(View.VISIBLE);
    }

    // --------------------------------------------------------------------------
    // Dashboard Interactions
    // --------------------------------------------------------------------------
    private void setupDashboardListeners() {
        // Onboarding runs as a separate activity. When the agent comes back, onResume refetches
        // applicants and reloads drafts, and that is how new drafts or submissions reach the
        // table.
        btnDashStartOnboard.setOnClickListener(v -> {
            Intent intent = new Intent(AgentPortalActivity.this, AgentOnboardingActivity.class);
            startActivity(intent);
        });

        // Shortcut cards
        View cardCustomers = viewDashboard.findViewById(R.id.card_shortcut_customers_table);
        if (cardCustomers != null) {
            cardCustomers.setOnClickListener(v -> bottomNav.setSelectedItemId(R.id.nav_agent_customers));
        }

        View cardKpiCustomers = viewDashboard.findViewById(R.id.card_kpi_customers);
        if (cardKpiCustomers != null) {
            cardKpiCustomers.setOnClickListener(v -> bottomNav.setSelectedItemId(R.id.nav_agent_customers));
        }

        View cardReports = viewDashboard.findViewById(R.id.card_shortcut_reports);
        if (cardReports != null) {
            cardReports.setOnClickListener(v -> bottomNav.setSelectedItemId(R.id.nav_agent_reports));
        }

        View cardDrafts = viewDashboard.findViewById(R.id.card_dash_drafts);
        if (cardDrafts != null) {
            // Setting the selected item behaves like a tap, so the navigation listener rebuilds
            // and renders the table. selectFilterChip then renders it again with the DRAFT filter,
            // which means the table is drawn twice.
            cardDrafts.setOnClickListener(v -> {
                bottomNav.setSelectedItemId(R.id.nav_agent_customers);
                selectFilterChip("DRAFT");
            });
        }
        
        View cardCommission = viewDashboard.findViewById(R.id.card_kpi_commission);
        if (cardCommission != null) {
            // The commission card leads to the Profile tab, where the dashboard fetch writes the
            // same commission figure.
            cardCommission.setOnClickListener(v -> bottomNav.setSelectedItemId(R.id.nav_agent_profile));
        }
    }

    // --------------------------------------------------------------------------
    // Customers Unified Table Interactivity
    // --------------------------------------------------------------------------
    private void setupTableSearchAndFilters() {
        // New customer button
        btnTableNewCustomer.setOnClickListener(v -> {
            Intent intent = new Intent(AgentPortalActivity.this, AgentOnboardingActivity.class);
            startActivity(intent);
        });

        // Text Search
        etTableSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke normalises the text and shows the clear button only while a
                // query remains. It then redraws at once; the merged list is only filtered, not
                // rebuilt.
                currentSearchQuery = s.toString().trim().toLowerCase();
                btnTableSearchClear.setVisibility(currentSearchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                renderCustomerTable();
            }
        });

        // Setting empty text fires the watcher above, which clears the query, hides this button
        // and redraws the table.
        btnTableSearchClear.setOnClickListener(v -> etTableSearch.setText(""));

        // Select Filter Chips
        chipFilterAll.setOnClickListener(v -> selectFilterChip("ALL"));
        chipFilterApproved.setOnClickListener(v -> selectFilterChip("APPROVED"));
        chipFilterPending.setOnClickListener(v -> selectFilterChip("PENDING"));
        chipFilterDrafts.setOnClickListener(v -> selectFilterChip("DRAFT"));
        chipFilterIncomplete.setOnClickListener(v -> selectFilterChip("INCOMPLETE"));
        chipFilterRejected.setOnClickListener(v -> selectFilterChip("REJECTED"));
    }

    /**
     * All six chips are reset to the unselected look before one is highlighted, so exactly one
     * appears selected. A key matching none of the five named chips highlights All. In
     * renderCustomerTable such a key also passes every row, because none of its five status checks
     * apply.
     */
    private void selectFilterChip(String filter) {
        currentStatusFilter = filter;
        
        // Visually update chips
        TextView[] chips = {chipFilterAll, chipFilterApproved, chipFilterPending, chipFilterDrafts, chipFilterIncomplete, chipFilterRejected};
        for (TextView c : chips) {
            c.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E2E8F0")));
            c.setTextColor(Color.parseColor("#334155"));
        }
        
        TextView selected = chipFilterAll;
        if ("APPROVED".equalsIgnoreCase(filter)) selected = chipFilterApproved;
        else if ("PENDING".equalsIgnoreCase(filter)) selected = chipFilterPending;
        else if ("DRAFT".equalsIgnoreCase(filter)) selected = chipFilterDrafts;
        else if ("INCOMPLETE".equalsIgnoreCase(filter)) selected = chipFilterIncomplete;
        else if ("REJECTED".equalsIgnoreCase(filter)) selected = chipFilterRejected;

        selected.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0F172A")));
        selected.setTextColor(Color.WHITE);

        renderCustomerTable();
    }

    /**
     * Replaces the draft list with DraftManager's current set, treating a null result as no
     * drafts, then refreshes the dashboard and profile draft counters. For example, 1 draft gets
     * the singular wording, while 0 or 3 get the plural.
     */
    private void loadOfflineDrafts() {
        offlineDrafts.clear();
        List<DraftManager.Draft> localDrafts = DraftManager.getAllDrafts(this);
        if (localDrafts != null) {
            offlineDrafts.addAll(localDrafts);
        }

        int count = offlineDrafts.size();
        tvDashDraftsCount.setText(count + (count == 1 ? " draft stored safely on device" : " drafts stored safely on device"));
        updateProfileDraftsSummary();
    }

    /**
     * Server applicants are appended in fetch order, then each draft is inserted at index 0.
     * Drafts therefore sit above all server rows, in reverse of their stored order: drafts A, B, C
     * appear as C, B, A. The list is rebuilt from scratch on each call and then rendered with the
     * current filter and query.
     */
    private void buildUnifiedCustomerList() {
        unifiedCustomers.clear();

        // Add Server Applicants
        for (Applicant a : onlineApplicants) {
            UnifiedCustomerItem item = new UnifiedCustomerItem();
            item.isDraft = false;
            // A blank or null name falls back to a generic label. A missing phone becomes empty
            // text, so the search string never contains the word null for it.
            item.customerName = a.fullName == null || a.fullName.trim().isEmpty() ? "Applicant" : a.fullName;
            item.customerPhone = a.phone != null ? a.phone : "";
            // An applicant with id 42 and no reference, for example, gets LC-CUS-42.
            item.customerId = (a.reference != null && !a.reference.isEmpty()) ? a.reference : "LC-CUS-" + a.id;
            item.applicantData = a;

            // KYC is verified once ID front, ID back and selfie are all on file
            boolean hasDocs = (a.idFrontFileId > 0 && a.idBackFileId > 0 && a.selfieFileId > 0);
            item.kycStatus = hasDocs ? "Verified" : "Pending";
            // Any positive statement file id labels the source M-Pesa; every other applicant is
            // labelled Bank.
            item.sourceStatement = a.mpesaStatementFileId > 0 ? "M-Pesa" : "Bank";

            if ("PAID".equalsIgnoreCase(a.registrationFeeStatus)) {
                // The cast truncates the fee, so 575.9 shows as KSh 575 paid. Any fee status other
                // than PAID or NOT_REQUIRED, including null, reads Not paid.
                item.feeStatus = "KSh " + (int) a.registrationFeeAmount + " paid";
            } else if ("NOT_REQUIRED".equalsIgnoreCase(a.registrationFeeStatus)) {
                item.feeStatus = "Waived";
            } else {
                item.feeStatus = "Not paid";
            }

            // Server statuses map onto the four labels that the filters compare against.
            // INFO_REQUIRED and UNDERWRITING both become Incomplete, and any other status, or
            // null, becomes Pending HQ, so unknown statuses fall under the Pending chip.
            if ("APPROVED".equalsIgnoreCase(a.status)) {
                item.accountStatus = "Approved";
            } else if ("INFO_REQUIRED".equalsIgnoreCase(a.status) || "UNDERWRITING".equalsIgnoreCase(a.status)) {
                item.accountStatus = "Incomplete";
            } else if ("REJECTED".equalsIgnoreCase(a.status)) {
                item.accountStatus = "Rejected";
            } else {
                item.accountStatus = "Pending HQ";
            }

            unifiedCustomers.add(item);
        }

        // Sample customers when there are neither server applicants nor drafts
        if (unifiedCustomers.isEmpty() && offlineDrafts.isEmpty()) {
            addSampleCustomer("Amina Hassan", "0711 222 333", "LC-CUS-1048", "Verified", "M-Pesa", "KSh 575 paid", "Pending HQ");
            addSampleCustomer("Kevin Otieno", "0722 551 008", "LC-CUS-1049", "Verified", "Bank", "KSh 280 paid", "Incomplete");
            addSampleCustomer("Mary Wanjiku", "0708 441 720", "LC-CUS-1051", "Pending", "M-Pesa", "Not paid", "Draft");
            addSampleCustomer("Daniel Mwangi", "0790 115 200", "LC-CUS-1053", "Verified", "Bank", "KSh 575 paid", "Pending HQ");
            addSampleCustomer("Grace Akinyi", "0724 990 114", "LC-CUS-1055", "Verified", "M-Pesa", "KSh 575 paid", "Approved");
        }

        // Add Local Drafts (always at the top)
        for (DraftManager.Draft draft : offlineDrafts) {
            UnifiedCustomerItem item = new UnifiedCustomerItem();
            item.isDraft = true;
            item.customerName = draft.fullName != null && !draft.fullName.trim().isEmpty() ? draft.fullName : "Draft Application";
            item.customerPhone = draft.phone != null && !draft.phone.trim().isEmpty() ? draft.phone : "Draft Phone";
            // A draft id of four or more characters is cut to its first four and upper-cased, so
            // a1b2c3 gives DFT-A1B2. Shorter ids are used as they are, so xy gives DFT-xy.
            item.customerId = "DFT-" + (draft.draftId.length() >= 4 ? draft.draftId.substring(0, 4).toUpperCase() : draft.draftId);
            item.kycStatus = "Pending";
            item.sourceStatement = "Local Draft";
            item.feeStatus = "Pending";
            item.accountStatus = "Draft";
            item.draftData = draft;
            unifiedCustomers.add(0, item); // Add to top of list
        }

        renderCustomerTable();
    }

    /**
     * Builds a non-draft row with neither applicantData nor draftData set. Its View file action
     * therefore opens the details page with only the basic extras.
     */
    private void addSampleCustomer(String name, String phone, String id, String kyc, String source, String fee, String account) {
        UnifiedCustomerItem item = new UnifiedCustomerItem();
        item.isDraft = false;
        item.customerName = name;
        item.customerPhone = phone;
        item.customerId = id;
        item.kycStatus = kyc;
        item.sourceStatement = source;
        item.feeStatus = fee;
        item.accountStatus = account;
        unifiedCustomers.add(item);
    }

    /**
     * Removes all rows and re-inflates every visible one on each call, so rows never pile up
     * across calls. A row must pass the status filter and then the search filter. draftCount is
     * incremented before either filter, so the footer counts all drafts even when they are hidden.
     * For example, 7 items with 2 drafts and 3 passing give Showing 3 of 7 customers (2 offline
     * drafts).
     */
    private void renderCustomerTable() {
        layoutTableRows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        int totalVisible = 0;
        int draftCount = 0;

        for (final UnifiedCustomerItem item : unifiedCustomers) {
            if (item.isDraft) draftCount++;

            // Status filter logic
            if (!currentStatusFilter.equalsIgnoreCase("ALL")) {
                if ("APPROVED".equalsIgnoreCase(currentStatusFilter) && !"Approved".equalsIgnoreCase(item.accountStatus)) continue;
                if ("PENDING".equalsIgnoreCase(currentStatusFilter) && !"Pending HQ".equalsIgnoreCase(item.accountStatus)) continue;
                // The DRAFT filter keeps a row that is a real draft or that merely carries the
                // Draft label, so the sample Draft row passes too.
                if ("DRAFT".equalsIgnoreCase(currentStatusFilter) && !item.isDraft && !"Draft".equalsIgnoreCase(item.accountStatus)) continue;
                if ("INCOMPLETE".equalsIgnoreCase(currentStatusFilter) && !"Incomplete".equalsIgnoreCase(item.accountStatus)) continue;
                if ("REJECTED".equalsIgnoreCase(currentStatusFilter) && !"Rejected".equalsIgnoreCase(item.accountStatus)) continue;
            }

            // Text search filter logic
            if (!currentSearchQuery.isEmpty()) {
                // Name, phone and id are joined with spaces and lowercased, so the query can match
                // any part of any field. A query that spans the boundary between two fields can
                // also match.
                String matchTarget = (item.customerName + " " + item.customerPhone + " " + item.customerId).toLowerCase();
                if (!matchTarget.contains(currentSearchQuery)) continue;
            }

            totalVisible++;

            View row = inflater.inflate(R.layout.item_customer_table_row, layoutTableRows, false);
            TextView tvName = row.findViewById(R.id.tv_col_customer_name);
            TextView tvPhone = row.findViewById(R.id.tv_col_customer_phone);
            TextView tvId = row.findViewById(R.id.tv_col_customer_id);
            TextView tvKyc = row.findViewById(R.id.tv_col_kyc_badge);
            TextView tvSource = row.findViewById(R.id.tv_col_source_statement);
            TextView tvFee = row.findViewById(R.id.tv_col_fee_status);
            TextView tvAccount = row.findViewById(R.id.tv_col_account_status);
            MaterialButton btnAction = row.findViewById(R.id.btn_col_action);

            tvName.setText(item.customerName);
            tvPhone.setText(item.customerPhone);
            tvId.setText(item.customerId);
            tvSource.setText(item.sourceStatement);
            tvFee.setText(item.feeStatus);
            // Not paid is tested first because it also contains paid. Labels such as Waived and
            // Pending match neither and take the third colour.
            if (item.feeStatus.toLowerCase().contains("not paid")) {
                tvFee.setTextColor(Color.parseColor("#DC2626"));
            } else if (item.feeStatus.toLowerCase().contains("paid")) {
                tvFee.setTextColor(Color.parseColor("#15803D"));
            } else {
                tvFee.setTextColor(Color.parseColor("#64748B"));
            }

            // Set Colors for Badges
            tvKyc.setText(item.kycStatus);
            if ("Verified".equalsIgnoreCase(item.kycStatus)) {
                tvKyc.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DCFCE7")));
                tvKyc.setTextColor(Color.parseColor("#15803D"));
            } else {
                tvKyc.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF3C7")));
                tvKyc.setTextColor(Color.parseColor("#B45309"));
            }

            tvAccount.setText(item.accountStatus);
            if ("Approved".equalsIgnoreCase(item.accountStatus)) {
                tvAccount.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#DCFCE7")));
                tvAccount.setTextColor(Color.parseColor("#15803D"));
            } else if ("Pending HQ".equalsIgnoreCase(item.accountStatus)) {
                tvAccount.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF3C7")));
                tvAccount.setTextColor(Color.parseColor("#B45309"));
            } else if ("Draft".equalsIgnoreCase(item.accountStatus)) {
                tvAccount.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEF9C3")));
                tvAccount.setTextColor(Color.parseColor("#854D0E"));
            } else if ("Incomplete".equalsIgnoreCase(item.accountStatus)) {
                tvAccount.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0F2FE")));
                tvAccount.setTextColor(Color.parseColor("#0369A1"));
            } else {
                tvAccount.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
                tvAccount.setTextColor(Color.parseColor("#B91C1C"));
            }

            // Set row action or click handlers
            if (item.isDraft) {
                btnAction.setText("Resume");
                btnAction.setTextColor(Color.WHITE);
                btnAction.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5A0C22")));
                btnAction.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#5A0C22")));
                
                View.OnClickListener resumeListener = v -> resumeDraft(item.draftData);
                btnAction.setOnClickListener(resumeListener);
                row.setOnClickListener(resumeListener);
            } else {
                btnAction.setText("View file");
                btnAction.setTextColor(Color.parseColor("#0F172A"));
                btnAction.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                btnAction.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CBD5E1")));

                View.OnClickListener viewFileListener = v -> openCustomerDossierPage(item);
                btnAction.setOnClickListener(viewFileListener);
                row.setOnClickListener(viewFileListener);
            }

            layoutTableRows.addView(row);
        }

        tvTableRecordsCount.setText("Showing " + totalVisible + " of " + unifiedCustomers.size() + " customers (" + draftCount + " offline drafts)");

        // The message names the status key even when the search text alone hid every row.
        if (totalVisible == 0) {
            layoutTableEmptyState.setVisibility(View.VISIBLE);
            tvTableEmptyMessage.setText("No records found matching filter '" + currentStatusFilter + "'");
        } else {
            layoutTableEmptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Only the draft id travels in the intent, under RESUME_DRAFT_ID; a null draft starts nothing.
     */
    private void resumeDraft(DraftManager.Draft draft) {
        if (draft == null) return;
        Intent intent = new Intent(AgentPortalActivity.this, AgentOnboardingActivity.class);
        intent.putExtra("RESUME_DRAFT_ID", draft.draftId);
        startActivity(intent);
    }

    /**
     * The basic extras come from the display item, so they carry labels such as Pending HQ rather
     * than raw server statuses. The four applicant fields are added only for server rows, and
     * sample rows send a null applicant.
     */
    private void openCustomerDossierPage(UnifiedCustomerItem item) {
        if (item == null) return;

        Intent intent = new Intent(AgentPortalActivity.this, ApplicantDetailsActivity.class);
        intent.putExtra("EXTRA_APPLICANT", item.applicantData);
        intent.putExtra("EXTRA_NAME", item.customerName);
        intent.putExtra("EXTRA_PHONE", item.customerPhone);
        intent.putExtra("EXTRA_ID", item.customerId);
        intent.putExtra("EXTRA_STATUS", item.accountStatus);
        intent.putExtra("EXTRA_FEE", item.feeStatus);
        intent.putExtra("EXTRA_SOURCE", item.sourceStatement);

        // Pass extra details if applicable
        if (item.applicantData != null) {
            intent.putExtra("EXTRA_NATIONAL_ID", item.applicantData.nationalId);
            intent.putExtra("EXTRA_LOCATION", item.applicantData.county);
            intent.putExtra("EXTRA_OCCUPATION", item.applicantData.occupation);
            intent.putExtra("EXTRA_NOTES", item.applicantData.agentNotes);
        }

        startActivity(intent);
    }

    /**
     * The STK dialog takes the customer id as its reference. On confirmation the applicant list is
     * refetched, which reloads drafts and rebuilds the table; cancelling only shows a toast.
     */
    private void initiateCustomerStkPrompt(UnifiedCustomerItem item) {
        String customerPhone = item.customerPhone;
        // Fixed registration fee amount of KSh 200
        double targetAmount = 200.0;

        MpesaStkDialog.show(this, "Registration / Fee", item.customerId, targetAmount, new MpesaStkDialog.StkCallback() {
            @Override
            public void onConfirmed(String mpesaRef, double amount) {
                Toast.makeText(AgentPortalActivity.this, "M-Pesa STK push sent! Ref: " + mpesaRef, Toast.LENGTH_LONG).show();
                // Refresh applicants to pick up the fee status
                fetchApplicants();
            }

            @Override
            public void onCancelled() {
                Toast.makeText(AgentPortalActivity.this, "M-Pesa prompt cancelled.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // --------------------------------------------------------------------------
    // Reporting and PDF Interactions
    // --------------------------------------------------------------------------
    private void setupReportsListeners() {
        // Each change to the arrears search box redraws the list from overdueLoansList without a
        // network call.
        btnReportsExportPdf.setOnClickListener(v -> {
            exportArrearsPdf();
        });

        etRepSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                renderArrearsLoans();
            }
        });
    }

    /**
     * Reads the search box itself on each call, so tab switches and fetch callbacks can call it as
     * well as the watcher. A loan is shown when the query is empty or appears in the lowercased
     * name, the phone as stored, or the lowercased loan number. Missing keys fall back to
     * placeholder text, and that text is searchable too.
     */
    private void renderArrearsLoans() {
        layoutRepLoansList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        String query = etRepSearch.getText().toString().trim().toLowerCase();
        int displayed = 0;

        for (JSONObject loan : overdueLoansList) {
            String name = loan.optString("borrower_name", "Borrower");
            String phone = loan.optString("borrower_phone", "07XX");
            String loanNo = loan.optString("loan_no", "EC-L00");

            if (!query.isEmpty() && !name.toLowerCase().contains(query) && !phone.contains(query) && !loanNo.toLowerCase().contains(query)) {
                continue;
            }

            displayed++;
            View item = inflater.inflate(R.layout.item_arrears_loan, layoutRepLoansList, false);
            TextView tvBorrower = item.findViewById(R.id.tv_arrears_borrower_name);
            TextView tvPhoneId = item.findViewById(R.id.tv_arrears_phone_id);
            TextView tvLoanNo = item.findViewById(R.id.tv_arrears_loan_no);
            TextView tvDays = item.findViewById(R.id.tv_arrears_days_pill);
            TextView tvAmount = item.findViewById(R.id.tv_arrears_amount);
            TextView tvTotalBalance = item.findViewById(R.id.tv_arrears_total_balance);
            MaterialButton btnCall = item.findViewById(R.id.btn_arrears_call);
            MaterialButton btnStk = item.findViewById(R.id.btn_arrears_prompt_stk);

            tvBorrower.setText(name);
            // The optional text views are checked for null, so the row layout may leave them out.
            // The name view and the two buttons are used without a check, so the layout must
            // contain them.
            if (tvPhoneId != null) tvPhoneId.setText(phone + " • " + loanNo);
            if (tvLoanNo != null) tvLoanNo.setText(loanNo);
            
            int days = loan.optInt("days_overdue", 5);
            if (tvDays != null) tvDays.setText(days + " Days Overdue");
            
            // Declared final so the STK callback below can capture it. The total balance falls
            // back to this overdue amount when the loan has no balance key.
            final double overdueAmount = loan.optDouble("overdue_amount", 0.0);
            if (tvAmount != null) tvAmount.setText(ApiClient.formatMoney(String.valueOf(overdueAmount)));
            if (tvTotalBalance != null) {
                double totalBalance = loan.optDouble("balance", overdueAmount);
                tvTotalBalance.setText(ApiClient.formatMoney(String.valueOf(totalBalance)));
            }

            // Call customer
            btnCall.setOnClickListener(v -> {
                // ACTION_DIAL opens the dialer with the number filled in; the user still has to
                // place the call.
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                startActivity(dial);
            });

            // Send STK prompt for overdue loan payment
            btnStk.setOnClickListener(v -> {
                // The loan number becomes the dialog reference, and the loan's overdue amount is
                // the amount offered.
                MpesaStkDialog.show(AgentPortalActivity.this, "Overdue Loan Repayment", loanNo, overdueAmount, new MpesaStkDialog.StkCallback() {
                    @Override
                    public void onConfirmed(String mpesaRef, double amount) {
                        // The payload records the amount the dialog reports back rather than
                        // overdueAmount, along with the receipt reference, the loan number and a
                        // field-collection source tag. An exception while filling it is swallowed,
                        // and the request is still posted.
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("amount", amount);
                            payload.put("mpesa_receipt", mpesaRef);
                            payload.put("loan_no", loanNo);
                            payload.put("source", "AGENT_FIELD_COLLECTION");
                        } catch (Exception ignored) {}

                        ApiClient.post("/payments", payload, true, new ApiClient.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject data, String message) {
                                Toast.makeText(AgentPortalActivity.this, "STK prompt sent to borrower!", Toast.LENGTH_LONG).show();
                                // On success the arrears report is refetched, which replaces the
                                // list and counters with the server's data.
                                fetchArrearsReport();
                            }
                            @Override
                            public void onError(ApiError error) {
                                Toast.makeText(AgentPortalActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override public void onCancelled() {}
                });
            });

            layoutRepLoansList.addView(item);
        }

        if (displayed == 0) {
            layoutRepEmptyState.setVisibility(View.VISIBLE);
        } else {
            layoutRepEmptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Generates a one-page PDF report of overdue arrears and offers to open it.
     */
    private void exportArrearsPdf() {
        // Everything is drawn with one Paint, so each block sets its own colour, size, weight and
        // style before drawing; any setting left from an earlier block carries forward. Any
        // exception from drawing, writing or launching the viewer ends in a single failure toast.
        try {
            PdfDocument pdfDocument = new PdfDocument();

            // A4 Dimensions: 595 x 842
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // 1. Draw Header background banner
            paint.setColor(0xFF5A0C22); // Maroon
            canvas.drawRect(0, 0, 595, 84, paint);
            
            // Golden accent strip
            paint.setColor(0xFFF5A623);
            canvas.drawRect(0, 84, 595, 88, paint);

            // 2. Draw Logo Box & App Name
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(36, 18, 86, 68, 8, 8, paint);
            
            paint.setColor(0xFF5A0C22);
            paint.setTextSize(20);
            paint.setFakeBoldText(true);
            canvas.drawText("EC", 48, 51, paint);

            paint.setColor(Color.WHITE);
            paint.setTextSize(18);
            paint.setFakeBoldText(true);
            canvas.drawText("EVALUATE CAPITAL", 102, 42, paint);

            paint.setTextSize(9.5f);
            paint.setFakeBoldText(false);
            paint.setColor(Color.WHITE);
            canvas.drawText("PORTFOLIO & ARREARS RECOVERY REPORT", 102, 60, paint);

            // 3. Draw Agent Stats Header card
            float y = 104;
            paint.setColor(0xFFF8FAFC); // slate 50
            canvas.drawRoundRect(36, y, 559, y + 54, 8, 8, paint);
            // The card is filled first and then outlined with the same bounds. The style must
            // return to FILL afterwards, or every later shape would be drawn as an outline.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(0xFFE2E8F0);
            canvas.drawRoundRect(36, y, 559, y + 54, 8, 8, paint);
            paint.setStyle(Paint.Style.FILL);

            // Locale.US keeps month names and digits in one fixed form whatever the device
            // language is.
            String currentDate = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US).format(new Date());
            JSONObject profile = sessionManager.getProfile();
            // These fallbacks match those in loadAgentProfileInfo, so the report header agrees
            // with the profile tab when no profile is stored.
            String agentName = profile != null ? profile.optString("full_name", "David Kamau") : "David Kamau";
            String agentCode = profile != null ? profile.optString("agent_code", sessionManager.getIdentifier()) : sessionManager.getIdentifier();
            String agentCounty = profile != null ? profile.optString("county", "Nairobi West") : "Nairobi West";

            paint.setColor(0xFF64748B); // slate 500
            paint.setTextSize(9);
            canvas.drawText("FIELD OFFICER:", 50, y + 22, paint);
            canvas.drawText("REGION / BRANCH:", 220, y + 22, paint);
            canvas.drawText("DATE GENERATED:", 390, y + 22, paint);

            paint.setColor(0xFF0F172A); // slate 900
            paint.setTextSize(10);
            paint.setFakeBoldText(true);
            canvas.drawText(agentName + " (" + agentCode + ")", 50, y + 40, paint);
            canvas.drawText(agentCounty, 220, y + 40, paint);
            canvas.drawText(currentDate, 390, y + 40, paint);

            // y tracks the top of the next block. After this step it is 172, and later steps bring
            // the table header band to 248 and the first data row to 272.
            y += 68;

            // 4. Portfolio KPIs Row
            // Compute total overdue arrears
            double computedTotalArrears = 0;
            // The sum covers every loan in the list, not only those that fit on the page, and a
            // missing amount counts as 0. For example, loans of 4200 and 1800 give 6000.
            for (JSONObject loan : overdueLoansList) {
                computedTotalArrears += loan.optDouble("overdue_amount", 0.0);
            }
            // Fall back to summary if the computed total is zero
            if (computedTotalArrears == 0 && currentArrearsSummary != null) {
                computedTotalArrears = currentArrearsSummary.optDouble("total_arrears", 0.0);
            }
            
            // Draw Arrears KPI
            paint.setColor(0xFFFEF2F2); // crimson 50
            canvas.drawRoundRect(36, y, 196, y + 50, 6, 6, paint);
            paint.setColor(0xFF991B1B); // crimson 800
            paint.setTextSize(8.5f);
            paint.setFakeBoldText(true);
            canvas.drawText("TOTAL OVERDUE ARREARS", 48, y + 18, paint);
            paint.setColor(0xFFB91C1C); // crimson 700
            paint.setTextSize(13);
            canvas.drawText(ApiClient.formatMoney(String.valueOf(computedTotalArrears)), 48, y + 38, paint);

            // Draw Overdue Count
            paint.setColor(0xFFF8FAFC);
            canvas.drawRoundRect(210, y, 370, y + 50, 6, 6, paint);
            paint.setColor(0xFF64748B);
            paint.setTextSize(8.5f);
            paint.setFakeBoldText(true);
            canvas.drawText("DELINQUENT BORROWERS", 222, y + 18, paint);
            paint.setColor(0xFF0F172A);
            paint.setTextSize(13);
            // This count is the list size, not the summary's overdue_clients_count shown on the
            // Reports tab.
            canvas.drawText(overdueLoansList.size() + " Accounts", 222, y + 38, paint);

            // Draw Total Dues
            double totalDues = currentArrearsSummary != null ? currentArrearsSummary.optDouble("total_dues", 185000) : 185000;
            paint.setColor(0xFFF8FAFC);
            canvas.drawRoundRect(384, y, 559, y + 50, 6, 6, paint);
            paint.setColor(0xFF64748B);
            paint.setTextSize(8.5f);
            paint.setFakeBoldText(true);
            canvas.drawText("TOTAL SCHEDULED DUES", 396, y + 18, paint);
            paint.setColor(0xFF0F172A);
            paint.setTextSize(13);
            canvas.drawText(ApiClient.formatMoney(String.valueOf(totalDues)), 396, y + 38, paint);

            y += 64;

            // 5. Draw Arrears Table Header
            paint.setColor(0xFF5A0C22); // Maroon header
            paint.setTextSize(11);
            paint.setFakeBoldText(true);
            canvas.drawText("DELINQUENT LOAN SCHEDULE", 36, y, paint);
            
            y += 12;
            paint.setColor(0xFF0F172A); // Table header bands
            canvas.drawRect(36, y, 559, y + 24, paint);

            paint.setColor(Color.WHITE);
            paint.setTextSize(8.5f);
            paint.setFakeBoldText(true);
            canvas.drawText("NO", 44, y + 16, paint);
            canvas.drawText("BORROWER NAME", 72, y + 16, paint);
            canvas.drawText("PHONE / ID", 210, y + 16, paint);
            canvas.drawText("LOAN REF", 330, y + 16, paint);
            canvas.drawText("OVERDUE", 410, y + 16, paint);
            canvas.drawText("ARREARS (KSH)", 480, y + 16, paint);

            y += 24;

            paint.setFakeBoldText(false);

            // 6. Iterate through loans table
            int rowCount = 1;
            for (JSONObject loan : overdueLoansList) {
                // Every second row gets a shaded band; because rowCount starts at 1, rows 2, 4 and
                // 6 are shaded.
                if (rowCount % 2 == 0) {
                    paint.setColor(0xFFF8FAFC);
                    canvas.drawRect(36, y, 559, y + 22, paint);
                }

                paint.setColor(0xFF334155);
                paint.setTextSize(8.5f);
                
                canvas.drawText(String.valueOf(rowCount), 44, y + 15, paint);
                
                String name = loan.optString("borrower_name", "Borrower");
                // Names longer than 22 characters are cut to 20 plus two dots, so a 23-character
                // name prints as 22 characters. A name of exactly 22 characters stays whole.
                if (name.length() > 22) name = name.substring(0, 20) + "..";
                canvas.drawText(name, 72, y + 15, paint);
                
                String phone = loan.optString("borrower_phone", "0722 000 000");
                canvas.drawText(phone, 210, y + 15, paint);
                
                // A missing loan number gets a placeholder built from the row number; row 3, for
                // example, gives EC-L1003.
                String loanNo = loan.optString("loan_no", "EC-L" + (1000 + rowCount));
                canvas.drawText(loanNo, 330, y + 15, paint);
                
                int days = loan.optInt("days_overdue", 7);
                paint.setColor(0xFFB91C1C);
                canvas.drawText(days + " days", 410, y + 15, paint);
                
                paint.setColor(0xFF0F172A);
                paint.setFakeBoldText(true);
                // The amount is printed with grouping and two decimals, so 4200 becomes 4,200.00.
                // Bold is switched off straight after so the next row starts plain.
                canvas.drawText(String.format(Locale.US, "%,.2f", loan.optDouble("overdue_amount", 0.0)), 480, y + 15, paint);
                paint.setFakeBoldText(false);

                paint.setColor(0xFFE2E8F0);
                paint.setStrokeWidth(0.5f);
                // drawLine uses the stroke width even under the FILL style, so the thin divider
                // needs no style change.
                canvas.drawLine(36, y + 22, 559, y + 22, paint);

                y += 22;
                rowCount++;

                // Only one page is produced
                if (y > 740) {
                    // Rows start at 272 and are 22 high, so the 22nd row lifts y to 756 and ends
                    // the loop. At most 22 loans are drawn.
                    break;
                }
            }

            // 7. Draw Totals at the bottom
            paint.setColor(0xFFF1F5F9);
            // The totals band goes right under the last drawn row and repeats the arrears figure
            // computed over the full list.
            canvas.drawRect(36, y, 559, y + 22, paint);
            paint.setColor(0xFF0F172A);
            paint.setTextSize(9);
            paint.setFakeBoldText(true);
            canvas.drawText("TOTAL ARREARS DUE:", 330, y + 15, paint);
            paint.setColor(0xFFB91C1C);
            canvas.drawText(ApiClient.formatMoney(String.valueOf(computedTotalArrears)), 480, y + 15, paint);
            paint.setFakeBoldText(false);

            // 8. Footer
            float footerY = 770;
            paint.setColor(0xFF94A3B8);
            paint.setTextSize(7.5f);
            canvas.drawLine(36, footerY, 559, footerY, paint);
            canvas.drawText("Evaluate Capital Limited • Authorized Microfinance Operations • Strictly Confidential", 36, footerY + 14, paint);
            // The reference is the clock's milliseconds modulo one million, that is, its last six
            // digits with leading zeros dropped. A clock ending in 045678, for example, gives
            // EC-FLD-45678.
            canvas.drawText("Report Reference: EC-FLD-" + System.currentTimeMillis() % 1000000, 36, footerY + 26, paint);
            canvas.drawText("Page 1 of 1", 516, footerY + 14, paint);

            // The page must be finished before writeTo, and nothing may be drawn on it after this
            // call.
            pdfDocument.finishPage(page);

            // Write PDF
            File reportPath = new File(getFilesDir(), "reports");
            if (!reportPath.exists()) {
                reportPath.mkdirs();
            }
            File pdfFile = new File(reportPath, "Field_Portfolio_Report.pdf");
            // try-with-resources closes the stream, and the finally block closes the document even
            // when writing throws.
            try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                pdfDocument.writeTo(fos);
            } finally {
                pdfDocument.close();
            }

            // Share / Open PDF intent
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdfFile);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, "application/pdf");
            // Read permission on the content URI lets the chosen viewer open the app-private file.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(viewIntent, "Open Portfolio Report PDF"));

        } catch (Exception e) {
            Toast.makeText(this, "Failed to generate PDF: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // --------------------------------------------------------------------------
    // Profile tab Interactions
    // --------------------------------------------------------------------------
    private void setupProfileListeners() {
        // The withdraw dialog builds its message from whatever the commission and phone views show
        // at the moment of the tap. Confirming shows a toast.
        btnProfWithdraw.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(AgentPortalActivity.this)
                    .setTitle("Withdraw Commission")
                    .setMessage("Your accumulated commission of " + tvProfCommissionVal.getText() + " will be paid directly to M-Pesa " + tvProfPhone.getText() + ". Proceed?")
                    .setPositiveButton("Withdraw Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(AgentPortalActivity.this, "Payout request submitted to HQ Finance!", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        // Follows the same path as the dashboard drafts card: switch to Customers, then apply the
        // DRAFT filter.
        btnProfManageDrafts.setOnClickListener(v -> {
            bottomNav.setSelectedItemId(R.id.nav_agent_customers);
            selectFilterChip("DRAFT");
        });

        btnProfChangePin.setOnClickListener(v -> {
            startActivity(new Intent(AgentPortalActivity.this, ChangePinActivity.class));
        });

        btnProfCallHq.setOnClickListener(v -> {
            startActivity(new Intent(AgentPortalActivity.this, SupportActivity.class));
        });

        btnProfLogout.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(AgentPortalActivity.this)
                    .setTitle("Log Out")
                    .setMessage("Are you sure you want to log out of the Field Agent Portal?\n\nAll your offline drafts will remain safely stored on this device.")
                    .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The logout request is sent with no callback, so its result is never
                            // seen. The session is cleared straight after, without waiting for the
                            // request.
                            ApiClient.post("/auth/logout", null, true, null);
                            sessionManager.clearSessionAndRedirect(AgentPortalActivity.this);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    /**
     * Reads the in-memory draft list, so it is only as fresh as the last loadOfflineDrafts call.
     * Selecting the Profile tab calls it again.
     */
    private void updateProfileDraftsSummary() {
        int count = offlineDrafts.size();
        tvProfDraftsSummary.setText(count + (count == 1 ? " draft stored safely on this device" : " drafts stored safely on this device"));
    }

    /**
     * Reads the stored profile once. A null profile or a missing key falls back to fixed defaults,
     * and the agent code falls back to the session identifier.
     */
    private void loadAgentProfileInfo() {
        JSONObject profile = sessionManager.getProfile();
        String name = profile != null ? profile.optString("full_name", "David Kamau") : "David Kamau";
        String code = profile != null ? profile.optString("agent_code", sessionManager.getIdentifier()) : sessionManager.getIdentifier();
        String county = profile != null ? profile.optString("county", "Nairobi West") : "Nairobi West";

        tvDashAgentName.setText(name);
        tvDashAgentBadge.setText("Field Agent: " + code + " | " + county);
        
        tvProfName.setText(name);
        tvProfRole.setText("Senior Field Loan Agent");
        tvProfCodeBadge.setText("Agent Code: " + code);
        tvProfBranchBadge.setText(county);
        tvProfPhone.setText(profile != null ? profile.optString("phone", "") : "");
        tvProfNationalId.setText(profile != null ? profile.optString("national_id", "") : "");

        // The avatar shows the first two characters of the name, not the initials of its words:
        // abc def gives AB, and a one-letter name shows that letter alone. Only an empty name uses
        // the fixed two-letter default.
        String initial = name.isEmpty() ? "DK" : name.substring(0, Math.min(2, name.length())).toUpperCase();
        tvProfAvatarInitial.setText(initial);
    }

    // --------------------------------------------------------------------------
    // Network Fetching
    // --------------------------------------------------------------------------
    private void fetchAgentDashboard() {
        // A null payload leaves every counter as it was, while a missing key falls back to a fixed
        // default. The approval rate is approved over total as a percentage with one decimal, so
        // 30 of 40 gives 75.0%. A total of 0 or less skips the division and shows a fixed default
        // rate.
        ApiClient.get("/agent/dashboard", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                if (data == null) return;

                int total = data.optInt("total_applicants", 28);
                int approved = data.optInt("approved_applicants", 24);

                tvDashStatTotal.setText(String.valueOf(total));
                
                double conversion = total > 0 ? ((double) approved / total * 100.0) : 88.5;
                tvDashStatApprovalRate.setText(String.format(Locale.US, "%.1f%%", conversion));

                double commission = data.optDouble("total_commission", 48500);
                tvDashStatCommission.setText(ApiClient.formatMoney(String.valueOf(commission)));
                tvProfCommissionVal.setText(ApiClient.formatMoney(String.valueOf(commission)));

                // Show millions in compact form
                double disbursed = data.optDouble("disbursed_volume", 1840000);
                // For example, 1,840,000 shows as KSh 1.84M; amounts under a million go through
                // formatMoney in full.
                if (disbursed >= 1000000) {
                    tvDashStatDisbursed.setText(String.format(Locale.US, "KSh %.2fM", disbursed / 1000000.0));
                } else {
                    tvDashStatDisbursed.setText(ApiClient.formatMoney(String.valueOf(disbursed)));
                }

                tvDashShortcutCustomersSub.setText(total + " Customers →");
            }

            @Override
            public void onError(ApiError error) {
                // Keep the current values on error
            }
        });
    }

    /**
     * Drafts are reloaded and the table rebuilt on both success and error, so device drafts still
     * show when the server cannot be reached. On error the server list keeps whatever the last
     * success left in it.
     */
    private void fetchApplicants() {
        ApiClient.get("/agent/applicants", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                onlineApplicants.clear();
                JSONArray arr = data.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Entries for which Applicant.fromJson returns null are skipped.
                        Applicant a = Applicant.fromJson(arr.optJSONObject(i));
                        if (a != null) onlineApplicants.add(a);
                    }
                }
                // Reload local drafts along with the server list
                loadOfflineDrafts();
                buildUnifiedCustomerList();
            }

            @Override
            public void onError(ApiError error) {
                loadOfflineDrafts();
                buildUnifiedCustomerList();
            }
        });
    }

    /**
     * Stores the summary object for the PDF export and pushes its totals to the Reports and
     * dashboard views; a missing summary shows zeros. The loan list is cleared and refilled only
     * on success, so loans from an earlier success stay in place after an error.
     */
    private void fetchArrearsReport() {
        ApiClient.get("/agent/reports/arrears", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                if (data == null) return;

                currentArrearsSummary = data.optJSONObject("summary");
                double totalArrears = currentArrearsSummary != null ? currentArrearsSummary.optDouble("total_arrears", 0) : 0;
                double totalDues = currentArrearsSummary != null ? currentArrearsSummary.optDouble("total_dues", 0) : 0;
                int overdueCount = currentArrearsSummary != null ? currentArrearsSummary.optInt("overdue_clients_count", 0) : 0;

                tvRepTotalArrears.setText(ApiClient.formatMoney(String.valueOf(totalArrears)));
                tvRepTotalDues.setText(ApiClient.formatMoney(String.valueOf(totalDues)));
                // One overdue_clients_count feeds three labels: the Reports counter, the Reports
                // badge and the dashboard shortcut.
                tvRepOverdueCount.setText(overdueCount + " delinquent clients");
                tvRepClientCountBadge.setText(overdueCount + " Borrowers");
                tvDashShortcutReportsSub.setText(overdueCount + " in Arrears →");

                // Populate loan list
                overdueLoansList.clear();
                JSONArray arr = data.optJSONArray("overdue_loans");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item != null) overdueLoansList.add(item);
                    }
                }
                renderArrearsLoans();
            }

            @Override
            public void onError(ApiError error) {
                // Show a sample overdue loan if nothing is loaded yet
                if (overdueLoansList.isEmpty()) {
                    // A sample is added only when the list is empty, so repeated errors never
                    // stack samples and never replace real loans.
                    try {
                        JSONObject sampleLoan = new JSONObject();
                        sampleLoan.put("borrower_name", "Kevin Otieno");
                        sampleLoan.put("borrower_phone", "0722 551 008");
                        sampleLoan.put("loan_no", "EC-L1049");
                        sampleLoan.put("days_overdue", 4);
                        sampleLoan.put("overdue_amount", 4200.0);
                        overdueLoansList.add(sampleLoan);
                    } catch (Exception ignored) {}
                }
                renderArrearsLoans();
            }
        });
    }

    // --------------------------------------------------------------------------
    // Unified Customer Item container
    // --------------------------------------------------------------------------
    public static class UnifiedCustomerItem {
        /**
         * One customer table row. Filtering, searching and colouring all compare these display
         * strings, so any label changed here must also change in the matching string checks in
         * renderCustomerTable.
         */
        public String customerName;
        public String customerPhone;
        public String customerId;
        public String kycStatus;
        public String sourceStatement;
        public String feeStatus;
        public String accountStatus;
        /**
         * isDraft decides the row's action. A real draft has draftData set, a server row has
         * applicantData set, and sample rows have neither.
         */
        public boolean isDraft;

        // Assigned Models
        public Applicant applicantData;
        public DraftManager.Draft draftData;
    }
}

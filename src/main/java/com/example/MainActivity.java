/*
 * Hosts a four-tab customer screen (home dashboard, loans, repayments, account). It inflates all
 * four layouts once into one container and switches between them by visibility from the bottom
 * navigation. Each tab's show method hides the others and fetches fresh data through ApiClient.
 * The dashboard answer fills shared fields (open loan id, loan number, outstanding balance) that
 * the pay tab, the hero pay button and both STK repayment flows read. Repayments go through an
 * M-Pesa STK dialog or a manual code entry, both posted to /payments, and completed payments can
 * open a PDF receipt. A main-thread handler polls unread notifications every minute, while
 * onResume re-checks the app lock and refreshes whichever tab is visible.
 */
package com.example;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.MpesaStkDialog;
import com.example.util.NotificationHelper;
import com.example.util.SessionManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen hosting the home, loans, pay and account tabs.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Singleton session store obtained in onCreate; it supplies lock state, login state, paybill
     * details, the cached profile and the persisted seen-notification ids.
     */
    private SessionManager sessionManager;
    
    // Interactive UI references
    private FrameLayout fragmentContainer;
    /**
     * Drives tab switching: setSelectedItemId is used throughout instead of calling the show
     * methods directly, so the highlighted icon and the visible tab stay in step.
     */
    private BottomNavigationView bottomNav;

    /**
     * The four tab roots are all children of fragmentContainer at once; each show method hides all
     * four and then makes its own VISIBLE, and onResume reads that visibility to decide which data
     * to reload.
     */
    private View homeView;
    private View loansView;
    private View payView;
    private View accountView;
    /**
     * Last successful /dashboard payload, or null before the first answer arrives; the borrow
     * check and the pay tab's paybill override read it.
     */
    private JSONObject currentDashboardData = null;
    /**
     * Id of the current loan or pending request taken from the dashboard, -1 when neither exists;
     * the STK paths require it above 0, while manual submission just omits loan_id otherwise.
     */
    private int currentOpenLoanId = -1;
    /**
     * Balance string as sent by the server, possibly with thousands separators such as
     * "14,560.00"; parsers strip commas first, while the manual amount field receives it
     * unchanged.
     */
    private String currentOutstandingBalance = "0.00";
    /**
     * Loan number used as the M-Pesa account reference and shown on the pay tab; when it is empty
     * the STK flows fall back to "EC-L" plus the loan id, so id 42 gives "EC-L42".
     */
    private String currentLoanNo = "";

    /**
     * Bound to the main looper, so the polling runnable and the UI work it triggers run on the UI
     * thread.
     */
    private final Handler notificationPollHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll task created in setupNotificationPolling; it is kept in a field so
     * onDestroy can cancel it.
     */
    private Runnable pollRunnable;
    /**
     * In-memory guard against showing the same notification twice within this activity instance;
     * sessionManager's persisted seen flags cover later instances.
     */
    private final Set<Integer> seenNotificationIds = new HashSet<>();

    /**
     * Order matters here. ApiClient is initialised before any request, and the views are inflated
     * before listeners and navigation are wired. setupBottomNav must run before setSelectedItemId,
     * so that choosing Loans or Pay from the OPEN_TAB extra goes through the listener and shows
     * that tab. Polling starts last, with its first tick one minute later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ApiClient.init(this);
        sessionManager = SessionManager.getInstance(this);
        
        fragmentContainer = findViewById(R.id.fragment_container);
        bottomNav = findViewById(R.id.bottom_navigation);

        initViews();
        setupBottomNav();

        // PAY and REPAYMENTS both open the pay tab, and matching ignores case; any other value, or
        // no extra at all, lands on home.
        if (getIntent().hasExtra("OPEN_TAB")) {
            String tab = getIntent().getStringExtra("OPEN_TAB");
            if ("LOANS".equalsIgnoreCase(tab)) {
                bottomNav.setSelectedItemId(R.id.nav_loans);
            } else if ("PAY".equalsIgnoreCase(tab) || "REPAYMENTS".equalsIgnoreCase(tab)) {
                bottomNav.setSelectedItemId(R.id.nav_pay);
            } else {
                showHome();
            }
        } else {
            showHome();
        }

        setupNotificationPolling();
    }

    /**
     * When the lock is due, the PIN screen is started and the refresh is skipped; this method runs
     * again when the user comes back from that screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sessionManager.shouldLockApp()) {
            Intent intent = new Intent(this, PinLockActivity.class);
            intent.putExtra("APP_LOCK", true);
            startActivity(intent);
            return;
        }
        // Ensure live information stays updated on resume
        if (homeView != null && homeView.getVisibility() == View.VISIBLE) {
            refreshHomeData();
        } else if (payView != null && payView.getVisibility() == View.VISIBLE) {
            refreshHomeData();
        } else if (loansView != null && loansView.getVisibility() == View.VISIBLE) {
            refreshLoansData();
        } else if (accountView != null && accountView.getVisibility() == View.VISIBLE) {
            refreshAccountData();
        }
        // Checks for notifications at once instead of waiting for the next one-minute tick.
        pollUnreadNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records that the app went to the background; on return, onResume asks
        // sessionManager.shouldLockApp whether the PIN screen is needed.
        sessionManager.recordAppBackgrounded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the minute-by-minute poll; otherwise the main looper would keep the runnable, and
        // through it the destroyed activity, scheduled indefinitely.
        if (pollRunnable != null) {
            notificationPollHandler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Inflates each tab with attachToRoot false and then adds it to the container, so every tab
     * gets the container's layout params and lives for the whole activity. Listeners are therefore
     * wired once here rather than on every tab switch, and typed values such as amounts survive
     * switching between tabs.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        homeView = inflater.inflate(R.layout.fragment_dashboard, fragmentContainer, false);
        loansView = inflater.inflate(R.layout.fragment_loan_status, fragmentContainer, false);
        payView = inflater.inflate(R.layout.fragment_repayments, fragmentContainer, false);
        accountView = inflater.inflate(R.layout.fragment_profile, fragmentContainer, false);

        fragmentContainer.addView(homeView);
        fragmentContainer.addView(loansView);
        fragmentContainer.addView(payView);
        fragmentContainer.addView(accountView);

        setupHomeListeners();
        setupLoansListeners();
        setupPayListeners();
        setupAccountListeners();
    }

    /**
     * Runs at the start of every show method; because the container is a FrameLayout, views left
     * VISIBLE would draw on top of each other.
     */
    private void hideAllTabs() {
        homeView.setVisibility(View.GONE);
        loansView.setVisibility(View.GONE);
        payView.setVisibility(View.GONE);
        accountView.setVisibility(View.GONE);
    }

    private void setupBottomNav() {
        // Flat white navigation bar without an active indicator
        bottomNav.setElevation(0);
        bottomNav.setBackgroundColor(Color.WHITE);
        // Both the background color and its tint are set, so the bar stays plain white.
        bottomNav.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));

        bottomNav.setItemActiveIndicatorEnabled(false);
        bottomNav.setItemActiveIndicatorColor(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));

        // Returning true marks the item selected; an id outside the four tabs returns false and
        // leaves the selection unchanged.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.nav_home) {
                    showHome();
                    return true;
                } else if (id == R.id.nav_loans) {
                    showLoans();
                    return true;
                } else if (id == R.id.nav_pay) {
                    showPay();
                    return true;
                } else if (id == R.id.nav_account) {
                    showAccount();
                    return true;
                }
                return false;
            }
        });
    }

    // ----- TAB 1: DASHBOARD -----

    private void showHome() {
        // Every visit to home refetches the dashboard, so the hero card and the shared loan fields
        // are refreshed each time home is shown.
        hideAllTabs();
        homeView.setVisibility(View.VISIBLE);
        refreshHomeData();
    }

    /**
     * Looks up each home control once and attaches its handlers. Every lookup is null-checked, so
     * a layout without a given id simply loses that action. The looked-up views are effectively
     * final locals, captured and reused by the later click handlers.
     */
    private void setupHomeListeners() {
        ImageButton btnNotification = homeView.findViewById(R.id.btn_header_notification);
        View avatarView = homeView.findViewById(R.id.img_user_avatar);
        
        View cardLoanHero = homeView.findViewById(R.id.card_loan_hero);
        View tvHeroTapApply = homeView.findViewById(R.id.tv_hero_tap_apply);
        MaterialButton btnHeroPayMpesa = homeView.findViewById(R.id.btn_hero_pay_mpesa);

        View cardApply = homeView.findViewById(R.id.card_shortcut_apply);
        View cardMyLoans = homeView.findViewById(R.id.card_shortcut_my_loans);
        View cardRepayments = homeView.findViewById(R.id.card_shortcut_repayments);
        View cardCalculator = homeView.findViewById(R.id.card_shortcut_calculator);
        View cardSupport = homeView.findViewById(R.id.card_shortcut_support);
        View cardProfile = homeView.findViewById(R.id.card_shortcut_profile);

        View catPersonal = homeView.findViewById(R.id.cat_personal);
        View catBusiness = homeView.findViewById(R.id.cat_business);
        View catEmergency = homeView.findViewById(R.id.cat_emergency);
        View catRepeat = homeView.findViewById(R.id.cat_repeat);

        SeekBar seekCalc = homeView.findViewById(R.id.seek_calc_amount);
        TextView tvCalcDisplay = homeView.findViewById(R.id.tv_calc_amount_display);
        RadioGroup rgPeriod = homeView.findViewById(R.id.rg_calc_period);
        TextView tvDisbursed = homeView.findViewById(R.id.tv_calc_disbursed);
        TextView tvInterest = homeView.findViewById(R.id.tv_calc_interest);
        TextView tvFees = homeView.findViewById(R.id.tv_calc_fees);
        TextView tvTotal = homeView.findViewById(R.id.tv_calc_total);
        MaterialButton btnCalcApply = homeView.findViewById(R.id.btn_calc_apply_now);

        // The avatar and the profile shortcut both route through the bottom bar, so the account
        // icon is highlighted as well.
        if (avatarView != null) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomNav.setSelectedItemId(R.id.nav_account);
                }
            });
        }

        if (btnNotification != null) {
            btnNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Shared by the hero card, the apply shortcut and all four category tiles. can_borrow
        // defaults to true, so borrowing is allowed before the first dashboard answer or when the
        // key is absent. When it is false, the server's borrow_block message is shown, with a
        // fixed text if that object or its message is missing.
        View.OnClickListener borrowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDashboardData != null && !currentDashboardData.optBoolean("can_borrow", true)) {
                    JSONObject block = currentDashboardData.optJSONObject("borrow_block");
                    String msg = "Borrowing is currently unavailable.";
                    if (block != null) {
                        msg = block.optString("message", "Borrowing is currently unavailable.");
                    }
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, CreditApplicationActivity.class);
                startActivity(intent);
            }
        };

        if (cardLoanHero != null) cardLoanHero.setOnClickListener(borrowClickListener);
        if (tvHeroTapApply != null) tvHeroTapApply.setOnClickListener(borrowClickListener);
        if (cardApply != null) cardApply.setOnClickListener(borrowClickListener);

        // Every category tile opens the same application screen, and no category is passed along.
        if (catPersonal != null) catPersonal.setOnClickListener(borrowClickListener);
        if (catBusiness != null) catBusiness.setOnClickListener(borrowClickListener);
        if (catEmergency != null) catEmergency.setOnClickListener(borrowClickListener);
        if (catRepeat != null) catRepeat.setOnClickListener(borrowClickListener);

        // The My Loans and Repayments shortcuts select the matching bottom-bar item, which runs
        // that tab's show method and its data reload.
        if (cardMyLoans != null) {
            cardMyLoans.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomNav.setSelectedItemId(R.id.nav_loans);
                }
            });
        }

        if (cardRepayments != null) {
            cardRepayments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomNav.setSelectedItemId(R.id.nav_pay);
                }
            });
        }

        if (btnHeroPayMpesa != null) {
            btnHeroPayMpesa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an open loan or pending request, the STK prompt starts at once for the
                    // full balance; otherwise the user is sent to the pay tab, which then shows
                    // its no-loan card.
                    if (currentOpenLoanId > 0) {
                        initiateActiveLoanMpesaRepayment();
                    } else {
                        bottomNav.setSelectedItemId(R.id.nav_pay);
                    }
                }
            });
        }

        if (cardCalculator != null) {
            // Only moves focus to the slider; no scrolling is done in code.
            View.OnClickListener calcScrollListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (seekCalc != null) {
                        seekCalc.requestFocus();
                    }
                }
            };
            cardCalculator.setOnClickListener(calcScrollListener);
        }

        if (cardSupport != null) {
            cardSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, SupportActivity.class));
                }
            });
        }

        if (cardProfile != null) {
            cardProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomNav.setSelectedItemId(R.id.nav_account);
                }
            });
        }

        // Loan calculator
        if (seekCalc != null && tvCalcDisplay != null && rgPeriod != null) {
            // Recomputes every calculator label from the slider and the period choice. Slider
            // progress p maps to KSh 1,000 + p × 1,000, so 0 gives 1,000. For example, progress 9
            // with the 60-day option gives 10,000, interest round(10,000 × 0.18) = 1,800, fee 750
            // and a total of 11,800. The rate label reads "(18%)" because the rate is truncated to
            // a whole percent.
            Runnable updateCalc = new Runnable() {
                @Override
                public void run() {
                    int progress = seekCalc.getProgress();
                    final int amount = 1000 + (progress * 1000); // each slider step is KSh 1,000
                    // Locale.US keeps the comma grouping whatever the device locale is, so 25000
                    // shows as "KSh 25,000".
                    tvCalcDisplay.setText(String.format(Locale.US, "KSh %,d", amount));
                    
                    // Any selection other than the 14-day or 60-day button, including no
                    // selection, uses the 30-day rate.
                    double interestRate = 0.12; // 30 days default
                    int checkedId = rgPeriod.getCheckedRadioButtonId();
                    if (checkedId == R.id.rb_period_14) {
                        interestRate = 0.08;
                    } else if (checkedId == R.id.rb_period_60) {
                        interestRate = 0.18;
                    }

                    // Interest and the 7.5% processing fee are each rounded to whole shillings. The
                    // fee is paid up front by M-Pesa, so the total to repay is amount + interest:
                    // 5,000 over 14 days gives interest 400, fee 375 and a total of 5,400.
                    double interest = Math.round(amount * interestRate);
                    double fees = Math.round(amount * 0.075); // 7.5% processing fee
                    double totalDue = amount + interest;

                    if (tvDisbursed != null) {
                        tvDisbursed.setText("KSh " + String.format(Locale.US, "%,d", amount));
                    }
                    if (tvInterest != null) {
                        // Math.round returns a long that is stored as a double here, so the %,.0f
                        // patterns print whole shillings with grouping; 1800.0 prints as "1,800".
                        tvInterest.setText("KSh " + String.format(Locale.US, "%,.0f", interest) + " (" + (int)(interestRate * 100) + "%)");
                    }
                    if (tvFees != null) {
                        tvFees.setText("KSh " + String.format(Locale.US, "%,.0f", fees));
                    }
                    if (tvTotal != null) {
                        tvTotal.setText("KSh " + String.format(Locale.US, "%,.0f", totalDue));
                    }
                    if (btnCalcApply != null) {
                        btnCalcApply.setText("Apply for KSh " + String.format(Locale.US, "%,d", amount) + " →");
                    }
                }
            };

            // fromUser is ignored, so progress changes made in code also refresh the labels.
            seekCalc.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateCalc.run();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Changing the period re-runs the same calculation.
            rgPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateCalc.run();
                }
            });

            if (btnCalcApply != null) {
                btnCalcApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Recomputes the amount with the same formula as updateCalc; if one
                        // formula changes, the other must change too, or the preset will disagree
                        // with the label.
                        int progress = seekCalc.getProgress();
                        int amount = 1000 + (progress * 1000);
                        Intent intent = new Intent(MainActivity.this, CreditApplicationActivity.class);
                        // Passes the slider amount as an int extra; the other apply paths open the
                        // same screen without it.
                        intent.putExtra("PRESET_AMOUNT", amount);
                        startActivity(intent);
                    }
                });
            }

            // Trigger first calculation
            updateCalc.run();
        }
    }

    /**
     * Prompts an M-Pesa STK payment for the whole outstanding balance of the current loan, then
     * records it. Commas are stripped before parsing, so "14,560.00" becomes 14560.0; an
     * unparsable or non-positive balance falls back to 1,000. On confirmation, the reference and
     * amount reported by the dialog, not the precomputed value, go to /payments with source
     * CUSTOMER. A success reloads the dashboard so the balance and hero card update.
     */
    private void initiateActiveLoanMpesaRepayment() {
        if (currentOpenLoanId <= 0) {
            Toast.makeText(this, "No active loan found to repay.", Toast.LENGTH_SHORT).show();
            return;
        }
        double repayAmount = 0;
        try {
            // Any parse failure, including an empty string, is swallowed and leaves 0, which the
            // next line replaces with the fallback.
            repayAmount = Double.parseDouble(currentOutstandingBalance.replace(",", ""));
        } catch (Exception ignored) {}
        if (repayAmount <= 0) repayAmount = 1000.0; // fallback amount

        String accountRef = !currentLoanNo.isEmpty() ? currentLoanNo : "EC-L" + currentOpenLoanId;
        MpesaStkDialog.show(this, "Loan Repayment", accountRef, repayAmount, new MpesaStkDialog.StkCallback() {
            @Override
            public void onConfirmed(String mpesaRef, double amount) {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("loan_id", currentOpenLoanId);
                    payload.put("amount", amount);
                    payload.put("mpesa_receipt", mpesaRef);
                    payload.put("source", "CUSTOMER");
                } catch (Exception ignored) {}

                ApiClient.post("/payments", payload, true, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        Toast.makeText(MainActivity.this, "Payment confirmed! Receipt generated.", Toast.LENGTH_LONG).show();
                        refreshHomeData();
                    }

                    @Override
                    public void onError(ApiError error) {
                        Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancelled() {
                Toast.makeText(MainActivity.this, "Payment prompt cancelled.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses a fixed 10,000 principal at the 12% base rate, giving fee 750.00, interest 1,200.00 and
     * a total of 11,200.00. Amounts are rounded to cents by multiplying by 100, rounding and
     * dividing back. They are passed to formatMoney as strings such as "10000.0". The fee is
     * listed apart from the total to repay, matching the slider calculator.
     */
    private void showLoanCalculatorDialog() {
        double p = 10000.0;
        int d = 30;
        double prFee = Math.round((p * 0.075) * 100.0) / 100.0;
        double interest = Math.round((p * 0.12) * 100.0) / 100.0; // 12% base rate
        double totalRepay = p + interest;

        String msg = "• Loan Principal: " + ApiClient.formatMoney(String.valueOf(p)) + "\n" +
                     "• 7.5% Processing Fee (via STK): " + ApiClient.formatMoney(String.valueOf(prFee)) + "\n" +
                     "• Interest (12% for 30 days): " + ApiClient.formatMoney(String.valueOf(interest)) + "\n" +
                     "• Total to Repay: " + ApiClient.formatMoney(String.valueOf(totalRepay)) + "\n" +
                     "• Net Disbursed to M-Pesa: " + ApiClient.formatMoney(String.valueOf(p)) + "\n\n" +
                     "Acme Lending loans feature transparent rates with zero hidden deductions.";

        new MaterialAlertDialogBuilder(this)
                .setTitle("Loan Calculator (30-Day Estimate)")
                .setMessage(msg)
                .setPositiveButton("Apply for Loan", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, CreditApplicationActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Reads the approved limit from the hero card's current text, so it reflects the last
     * dashboard refresh; the rest of the message is fixed.
     */
    private void showCreditScoreDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Credit Standing: Tier 1 (Excellent)")
                .setMessage("Your Acme Lending credit profile is fully verified and in good standing.\n\n" +
                            "• Approved Limit: " + tvHeroLimitAmountText() + "\n" +
                            "• Early Repayment Perk: Cleared loans automatically trigger a credit limit increase with lower interest tiers.\n" +
                            "• Status: 100% Eligible for instant mobile disbursement.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Falls back to a fixed amount when the home view or its limit label is absent.
     */
    private String tvHeroLimitAmountText() {
        TextView tv = homeView != null ? homeView.findViewById(R.id.tv_hero_limit_amount) : null;
        return tv != null ? tv.getText().toString() : "KSh 35,000";
    }

    /**
     * Opens the support screen, the same destination as the support shortcut.
     */
    private void showAgentContactDialog() {
        startActivity(new Intent(this, SupportActivity.class));
    }

    /**
     * Fetches /dashboard and, on success, stores it, repaints home and resets the shared loan
     * fields. The pay tab is repainted in the same callback only when it is visible, since it
     * reads those fields. An error only shows a toast and keeps the previous values.
     */
    private void refreshHomeData() {
        // Fetch dashboard summary from the server
        ApiClient.get("/dashboard", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                currentDashboardData = data;
                populateDashboardUI(data);
                if (payView.getVisibility() == View.VISIBLE) refreshPayData();
                fetchRecentStatements();
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes the shared loan fields as well as the home labels, so it must run before anything
     * that reads currentOpenLoanId or currentOutstandingBalance. A missing borrower or limit
     * object leaves those labels as they were.
     */
    private void populateDashboardUI(JSONObject data) {
        TextView tvGreeting = homeView.findViewById(R.id.tv_greeting_name);
        TextView tvAvatarLetter = homeView.findViewById(R.id.tv_avatar_letter);
        TextView tvHeroLimit = homeView.findViewById(R.id.tv_hero_limit_amount);
        TextView tvHeroBalance = homeView.findViewById(R.id.tv_hero_balance_amount);
        TextView tvHeroDueBadge = homeView.findViewById(R.id.tv_hero_due_badge);

        JSONObject borrower = data.optJSONObject("borrower");
        if (borrower != null) {
            String fullName = borrower.optString("full_name", "Jane Doe");
            // split(" ")[0] takes the first word, and the avatar shows its first letter
            // upper-cased; a name that starts with a space gives an empty first word, and the
            // avatar letter is then left unchanged.
            String firstName = fullName.split(" ")[0];
            if (tvGreeting != null) tvGreeting.setText("Hello, " + fullName);
            if (tvAvatarLetter != null && !firstName.isEmpty()) {
                tvAvatarLetter.setText(firstName.substring(0, 1).toUpperCase());
            }
        }

        JSONObject limit = data.optJSONObject("limit");
        if (limit != null && tvHeroLimit != null) {
            // formatMoney receives the raw string; a missing available key shows the fixed
            // fallback amount.
            String avail = limit.optString("available", "35000.00");
            tvHeroLimit.setText(ApiClient.formatMoney(avail));
        }

        JSONObject currentLoan = data.optJSONObject("current_loan");
        JSONObject pendingRequest = data.optJSONObject("pending_request");

        // A current loan takes precedence over a pending request. Each branch sets currentLoanNo,
        // so a closed loan's number is not kept.
        if (currentLoan != null) {
            // optInt returns -1 when id is missing, which the repayment paths treat as no loan.
            currentOpenLoanId = currentLoan.optInt("id", -1);
            currentLoanNo = currentLoan.optString("loan_no", "");
            currentOutstandingBalance = currentLoan.optString("balance", "14560.00");
            if (tvHeroBalance != null) tvHeroBalance.setText(ApiClient.formatMoney(currentOutstandingBalance));
            // due_date is shown after "Due in" exactly as sent.
            String due = currentLoan.optString("due_date", "6 Days");
            if (tvHeroDueBadge != null) tvHeroDueBadge.setText("Due in " + due);
        } else if (pendingRequest != null) {
            currentOpenLoanId = pendingRequest.optInt("id", -1);
            currentLoanNo = pendingRequest.optString("loan_no", "");
            currentOutstandingBalance = pendingRequest.optString("net_amount", "0.00");
            if (tvHeroBalance != null) tvHeroBalance.setText(ApiClient.formatMoney(currentOutstandingBalance));
            if (tvHeroDueBadge != null) tvHeroDueBadge.setText("Under HQ Review");
        } else {
            currentOpenLoanId = -1;
            currentLoanNo = "";
            currentOutstandingBalance = "0.00";
            if (tvHeroBalance != null) tvHeroBalance.setText("KSh 0");
            if (tvHeroDueBadge != null) tvHeroDueBadge.setText("Clear Balance");
        }
    }

    private void fetchRecentStatements() {
        // Requests the first statement page; errors are ignored without a message.
        ApiClient.get("/statement?page=1", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                data.optJSONArray("items");
            }

            @Override
            public void onError(ApiError error) {
            }
        });
    }

    // ----- TAB 2: LOANS & HISTORY -----

    private void showLoans() {
        // Each visit to this tab refetches the loan list.
        hideAllTabs();
        loansView.setVisibility(View.VISIBLE);
        refreshLoansData();
    }

    /**
     * The Active and History pills only swap their own styling; neither changes what the tab
     * shows. The Pay now handler set here is replaced by populateLoanDetail once a loan loads.
     */
    private void setupLoansListeners() {
        TextView tabActive = loansView.findViewById(R.id.tab_loans_active);
        TextView tabHistory = loansView.findViewById(R.id.tab_loans_history);
        MaterialButton btnPayNow = loansView.findViewById(R.id.btn_loans_pay_now);

        if (tabActive != null && tabHistory != null) {
            tabActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabActive.setBackgroundResource(R.drawable.bg_pill_tab_selected);
                    tabActive.setTextColor(getColor(R.color.kua_primary_dark));
                    tabHistory.setBackground(null);
                    // Unselected pill text uses a fixed ARGB color literal instead of a color
                    // resource.
                    tabHistory.setTextColor(0xFF6B7280);
                }
            });

            tabHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabHistory.setBackgroundResource(R.drawable.bg_pill_tab_selected);
                    tabHistory.setTextColor(getColor(R.color.kua_primary_dark));
                    tabActive.setBackground(null);
                    tabActive.setTextColor(0xFF6B7280);
                }
            });
        }

        if (btnPayNow != null) {
            btnPayNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomNav.setSelectedItemId(R.id.nav_pay);
                }
            });
        }
    }

    /**
     * Only the first item of the list is displayed. An empty or missing list leaves the previous
     * loan detail and button action in place.
     */
    private void refreshLoansData() {
        ApiClient.get("/loans", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONArray loans = data.optJSONArray("items");
                if (loans != null && loans.length() > 0) {
                    // optJSONObject yields null for a non-object entry, and populateLoanDetail
                    // then returns without changes.
                    JSONObject firstLoan = loans.optJSONObject(0);
                    populateLoanDetail(firstLoan);
                }
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rewrites the detail labels and rebinds the action button on each call, so the button always
     * acts on the loan loaded last. Status PENDING_DISBURSEMENT, matched exactly and
     * case-sensitively, turns the button into a cancel action for that loan id; any other status
     * makes it open the pay tab.
     */
    private void populateLoanDetail(JSONObject loan) {
        if (loan == null) return;
        final int loanId = loan.optInt("id", -1);
        String loanNo = loan.optString("loan_no", "");
        String status = loan.optString("status", "");
        String balance = loan.optString("balance", "0.00");
        String dueDate = loan.optString("due_date", "--");

        TextView tvRef = loansView.findViewById(R.id.tv_loans_ref_code);
        TextView tvBal = loansView.findViewById(R.id.tv_loans_remaining_amount);
        TextView tvTotal = loansView.findViewById(R.id.tv_loans_total_label);
        MaterialButton btnPayNow = loansView.findViewById(R.id.btn_loans_pay_now);

        if (tvRef != null) tvRef.setText("Loan " + loanNo + " • " + status);
        if (tvBal != null) tvBal.setText(ApiClient.formatMoney(balance));
        if (tvTotal != null) tvTotal.setText("Due: " + dueDate);

        if ("PENDING_DISBURSEMENT".equals(status)) {
            if (btnPayNow != null) {
                btnPayNow.setText("Cancel request");
                btnPayNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmCancelLoan(loanId);
                    }
                });
            }
        } else {
            if (btnPayNow != null) {
                btnPayNow.setText("Pay now →");
                btnPayNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomNav.setSelectedItemId(R.id.nav_pay);
                    }
                });
            }
        }
    }

    /**
     * The cancel is sent only after the user confirms in the dialog.
     */
    private void confirmCancelLoan(int loanId) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Cancel Loan Request")
                .setMessage("Are you sure you want to cancel this pending loan request?")
                .setPositiveButton("Yes, Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loan id goes into the path, for example /loans/42/cancel, and no
                        // body is sent.
                        ApiClient.post("/loans/" + loanId + "/cancel", null, true, new ApiClient.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject data, String message) {
                                Toast.makeText(MainActivity.this, "Loan request cancelled.", Toast.LENGTH_SHORT).show();
                                // Both lists are reloaded so the shared loan fields, filled from
                                // the dashboard, drop the cancelled request.
                                refreshLoansData();
                                refreshHomeData();
                            }

                            @Override
                            public void onError(ApiError error) {
                                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton("Keep Request", null)
                .show();
    }

    // ----- TAB 3: PAY / REPAYMENTS -----

    private void showPay() {
        hideAllTabs();
        // Repaints from the fields already held; unlike home, this visit does not refetch the
        // dashboard first.
        payView.setVisibility(View.VISIBLE);
        refreshPayData();
    }

    /**
     * Wires the two repayment sections of the pay tab once: copy buttons for the paybill details,
     * the amount chips for the manual form and the STK section, the STK trigger and the manual
     * submit button.
     */
    private void setupPayListeners() {
        TextView tvPaybill = payView.findViewById(R.id.tv_paybill_number);
        TextView tvAccount = payView.findViewById(R.id.tv_paybill_account);
        TextView tvPaybillInstructions = payView.findViewById(R.id.tv_paybill_instructions);

        View btnCopyPaybill = payView.findViewById(R.id.btn_copy_paybill);
        View btnCopyAccount = payView.findViewById(R.id.btn_copy_account);
        
        TextView chipFull = payView.findViewById(R.id.chip_pay_full);
        TextView chipCustom = payView.findViewById(R.id.chip_pay_custom);
        EditText etAmount = payView.findViewById(R.id.et_repay_custom_amount);
        EditText etMpesaCode = payView.findViewById(R.id.et_repay_mpesa_code);
        EditText etNote = payView.findViewById(R.id.et_repay_note);
        MaterialButton btnSubmitPayment = payView.findViewById(R.id.btn_repay_submit_confirmation);

        if (btnCopyPaybill != null) {
            btnCopyPaybill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the label's text at click time, so it copies whatever refreshPayData
                    // wrote last.
                    copyToClipboard("Paybill", tvPaybill.getText().toString());
                }
            });
        }
        if (btnCopyAccount != null) {
            btnCopyAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyToClipboard("Account", tvAccount.getText().toString());
                }
            });
        }

        // The full-balance chip copies currentOutstandingBalance as stored, commas included, and
        // submitPaymentConfirmation strips them before parsing. The custom chip clears the field
        // and focuses it.
        if (chipFull != null && chipCustom != null) {
            chipFull.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chipFull.setBackgroundResource(R.drawable.bg_chip_selected);
                    chipFull.setTextColor(0xFF5A0C22);
                    chipCustom.setBackgroundResource(R.drawable.bg_chip_unselected);
                    chipCustom.setTextColor(0xFF4B5563);
                    etAmount.setText(currentOutstandingBalance);
                }
            });
            chipCustom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chipCustom.setBackgroundResource(R.drawable.bg_chip_selected);
                    chipCustom.setTextColor(0xFF5A0C22);
                    chipFull.setBackgroundResource(R.drawable.bg_chip_unselected);
                    chipFull.setTextColor(0xFF4B5563);
                    etAmount.setText("");
                    etAmount.requestFocus();
                }
            });
        }

        // Setup Automatic STK Repayment push section
        TextView chipStkFull = payView.findViewById(R.id.chip_stk_full_balance);
        TextView chipStkCustom = payView.findViewById(R.id.chip_stk_custom_amount);
        EditText etStkAmount = payView.findViewById(R.id.et_stk_repay_amount);
        MaterialButton btnTriggerStk = payView.findViewById(R.id.btn_trigger_stk_push);

        if (chipStkFull != null && chipStkCustom != null && etStkAmount != null) {
            chipStkFull.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chipStkFull.setBackgroundResource(R.drawable.bg_chip_selected);
                    chipStkFull.setTextColor(0xFF5A0C22);
                    chipStkCustom.setBackgroundResource(R.drawable.bg_chip_unselected);
                    chipStkCustom.setTextColor(0xFF4B5563);
                    // Here the commas are removed up front, so "14,560.00" becomes "14560.00".
                    etStkAmount.setText(currentOutstandingBalance.replace(",", ""));
                }
            });
            chipStkCustom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chipStkCustom.setBackgroundResource(R.drawable.bg_chip_selected);
                    chipStkCustom.setTextColor(0xFF5A0C22);
                    chipStkFull.setBackgroundResource(R.drawable.bg_chip_unselected);
                    chipStkFull.setTextColor(0xFF4B5563);
                    etStkAmount.setText("");
                    etStkAmount.requestFocus();
                }
            });
        }

        if (btnTriggerStk != null) {
            btnTriggerStk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejects the tap when there is no open loan or request. The typed amount,
                    // with commas removed, must parse to a number above 0; otherwise an inline
                    // error is set and nothing is sent, so "abc" and "0" both fail.
                    if (currentOpenLoanId <= 0) {
                        Toast.makeText(MainActivity.this, "No active loan found to repay.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String amtStr = etStkAmount != null ? etStkAmount.getText().toString().trim() : "";
                    double amt = 0;
                    try {
                        amt = Double.parseDouble(amtStr.replace(",", ""));
                    } catch (Exception ignored) {}
                    if (amt <= 0) {
                        if (etStkAmount != null) etStkAmount.setError("Please enter a valid repayment amount");
                        return;
                    }
                    final double finalRepayAmt = amt;
                    String accountRef = !currentLoanNo.isEmpty() ? currentLoanNo : "EC-L" + currentOpenLoanId;

                    MpesaStkDialog.show(MainActivity.this, "Loan Repayment", accountRef, finalRepayAmt, new MpesaStkDialog.StkCallback() {
                        @Override
                        public void onConfirmed(String mpesaRef, double amount) {
                            JSONObject payload = new JSONObject();
                            try {
                                payload.put("loan_id", currentOpenLoanId);
                                payload.put("amount", amount);
                                payload.put("mpesa_receipt", mpesaRef);
                                // This flow tags the payment CUSTOMER_AUTO_STK, which sets it
                                // apart from the hero-card flow's CUSTOMER.
                                payload.put("source", "CUSTOMER_AUTO_STK");
                            } catch (Exception ignored) {}

                            ApiClient.post("/payments", payload, true, new ApiClient.JsonCallback() {
                                @Override
                                public void onSuccess(JSONObject data, String message) {
                                    // The toast shows the reference the STK dialog reported, not a
                                    // value from the server's answer.
                                    Toast.makeText(MainActivity.this, "Payment successful! Receipt: " + mpesaRef, Toast.LENGTH_LONG).show();
                                    refreshHomeData();
                                }

                                @Override
                                public void onError(ApiError error) {
                                    Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onCancelled() {
                            Toast.makeText(MainActivity.this, "M-Pesa prompt cancelled.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        if (btnSubmitPayment != null) {
            btnSubmitPayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPaymentConfirmation();
                }
            });
        }
    }

    /**
     * Builds the pay tab from fields already held. The views looked up here are used without null
     * checks, so the pay layout must define all of them except the STK amount field. The payment
     * history list is reloaded on every call.
     */
    private void refreshPayData() {
        View cardNoLoan = payView.findViewById(R.id.card_repay_no_loan);
        View layoutActive = payView.findViewById(R.id.layout_repay_active_content);
        
        TextView tvOutstanding = payView.findViewById(R.id.tv_repay_outstanding_amount);
        TextView tvLoanRef = payView.findViewById(R.id.tv_repay_loan_ref);
        TextView tvPaybill = payView.findViewById(R.id.tv_paybill_number);
        TextView tvAccount = payView.findViewById(R.id.tv_paybill_account);
        EditText etAmount = payView.findViewById(R.id.et_repay_custom_amount);
        EditText etStkAmount = payView.findViewById(R.id.et_stk_repay_amount);

        // Set before the branch, so both cases start from the session values; the no-loan branch
        // may then override the paybill.
        tvPaybill.setText(sessionManager.getPaybillNumber());
        TextView tvPaybillInstructions = payView.findViewById(R.id.tv_paybill_instructions);
        tvPaybillInstructions.setText(sessionManager.getPaybillInstructions());

        // With an open loan or request, the active section shows the balance and loan number. The
        // loan number becomes the paybill account reference, and both amount fields are prefilled.
        if (currentOpenLoanId > 0) {
            cardNoLoan.setVisibility(View.GONE);
            layoutActive.setVisibility(View.VISIBLE);
            
            tvOutstanding.setText(ApiClient.formatMoney(currentOutstandingBalance));
            tvLoanRef.setText("Loan #" + currentLoanNo);
            tvAccount.setText(currentLoanNo);
            // Overwrites any amount the user typed, every time this method runs.
            etAmount.setText(currentOutstandingBalance);
            if (etStkAmount != null) {
                etStkAmount.setText(currentOutstandingBalance.replace(",", ""));
            }
        } else {
            // Only reached when there is no open loan: a payment object in the last dashboard
            // payload replaces the paybill and supplies the account number, each with a fixed
            // fallback.
            if (currentDashboardData != null) {
                // If API has payment method override:
                if (currentDashboardData.has("payment")) {
                    JSONObject payObj = currentDashboardData.optJSONObject("payment");
                    if (payObj != null) {
                        tvPaybill.setText(payObj.optString("paybill", sessionManager.getPaybillNumber()));
                        tvAccount.setText(payObj.optString("account_number", "EC-L000000"));
                    }
                }
            }
            if (currentOpenLoanId <= 0) {
                cardNoLoan.setVisibility(View.VISIBLE);
                layoutActive.setVisibility(View.GONE);
            }
        }

        fetchPaymentsHistory();
    }

    /**
     * Sends a repayment that the user already made by paybill, identified by its M-Pesa code. The
     * views are used without null checks. The amount must be non-empty, and the trimmed,
     * upper-cased code must be 8 to 12 characters long; only the length is checked, so "qwe12345"
     * passes as "QWE12345".
     */
    private void submitPaymentConfirmation() {
        EditText etAmount = payView.findViewById(R.id.et_repay_custom_amount);
        EditText etMpesaCode = payView.findViewById(R.id.et_repay_mpesa_code);
        EditText etNote = payView.findViewById(R.id.et_repay_note);
        TextView tvStatus = payView.findViewById(R.id.tv_payment_submit_status);
        MaterialButton btnSubmit = payView.findViewById(R.id.btn_repay_submit_confirmation);

        String amountStr = etAmount.getText().toString().trim();
        String mpesaCode = etMpesaCode.getText().toString().trim().toUpperCase();
        String note = etNote.getText().toString().trim();

        if (amountStr.isEmpty()) {
            etAmount.setError("Enter paid amount");
            return;
        }
        if (mpesaCode.length() < 8 || mpesaCode.length() > 12) {
            etMpesaCode.setError("Enter valid M-Pesa transaction code (8-12 letters/digits)");
            return;
        }

        // Disabled until either callback re-enables it, which blocks a second send while the
        // request is in flight.
        btnSubmit.setEnabled(false);
        
        // Manual payment stays pending until HQ confirms it
        JSONObject payload = new JSONObject();
        try {
            // Unlike the STK flows, this payload uses the key mpesa_ref and has no source. loan_id
            // is included only when an open loan exists.
            if (currentOpenLoanId > 0) payload.put("loan_id", currentOpenLoanId);
            payload.put("amount", Double.parseDouble(amountStr.replace(",", "")));
            payload.put("mpesa_ref", mpesaCode);
            if (!note.isEmpty()) payload.put("note", note);
        } catch (Exception ignored) {}

        ApiClient.post("/payments", payload, true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                btnSubmit.setEnabled(true);
                tvStatus.setText("Payment submitted! Waiting for HQ confirmation.");
                tvStatus.setVisibility(View.VISIBLE);
                Toast.makeText(MainActivity.this, "Payment submitted successfully. HQ will confirm shortly.", Toast.LENGTH_LONG).show();
                // The amount is kept after success, while the code and note are cleared for the
                // next entry.
                etMpesaCode.setText("");
                etNote.setText("");
                fetchPaymentsHistory();
            }

            @Override
            public void onError(ApiError error) {
                btnSubmit.setEnabled(true);
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the payment list from /payments. Each row reuses the repayment-schedule item
     * layout: its number label shows the M-Pesa reference, its due-date label shows the status
     * plus any reject reason in parentheses, and the ref label is hidden. Null entries are
     * skipped.
     */
    private void fetchPaymentsHistory() {
        LinearLayout container = payView.findViewById(R.id.container_payments_list);
        TextView tvEmpty = payView.findViewById(R.id.tv_empty_payments);
        // Old rows are removed when the answer arrives, so after an error the list stays empty and
        // only the empty label shows.
        ApiClient.get("/payments", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                container.removeAllViews();
                JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    return;
                }

                tvEmpty.setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    final int paymentId = item.optInt("id", -1);
                    String amount = item.optString("amount", "0.00");
                    String ref = item.optString("mpesa_ref", "");
                    String status = item.optString("status", "PENDING");
                    String rejectReason = item.optString("reject_reason", "");

                    // Rows are inflated with attachToRoot false and added explicitly once all
                    // their labels are set.
                    View row = inflater.inflate(R.layout.item_repayment_schedule, container, false);
                    TextView tvNum = row.findViewById(R.id.tv_installment_number);
                    TextView tvDue = row.findViewById(R.id.tv_installment_due_date);
                    TextView tvRef = row.findViewById(R.id.tv_installment_ref);
                    TextView tvAmt = row.findViewById(R.id.tv_installment_amount);
                    TextView tvStatusChip = row.findViewById(R.id.tv_installment_status);

                    if (tvNum != null) tvNum.setText("M-Pesa: " + ref);
                    if (tvDue != null) tvDue.setText("Status: " + status + (rejectReason.isEmpty() ? "" : " (" + rejectReason + ")"));
                    if (tvRef != null) tvRef.setVisibility(View.GONE);
                    if (tvAmt != null) tvAmt.setText(ApiClient.formatMoney(amount));
                    if (tvStatusChip != null) {
                        // Status matching ignores case. Only COMPLETED rows get a clickable
                        // Receipt chip, and REJECTED rows are marked as rejected. Every other
                        // status, including the PENDING default, shows as awaiting HQ.
                        if ("COMPLETED".equalsIgnoreCase(status)) {
                            tvStatusChip.setText("Receipt");
                            tvStatusChip.setBackgroundTintList(getColorStateList(R.color.kua_success_bg));
                            tvStatusChip.setTextColor(getColor(R.color.kua_success));
                            tvStatusChip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // paymentId is a final copy per row, so each chip opens its
                                    // own receipt.
                                    MainActivity.this.downloadAndOpenReceipt(paymentId);
                                }
                            });
                        } else if ("REJECTED".equalsIgnoreCase(status)) {
                            tvStatusChip.setText("Rejected");
                            tvStatusChip.setBackgroundTintList(getColorStateList(R.color.kua_danger_bg));
                            tvStatusChip.setTextColor(getColor(R.color.kua_danger));
                        } else {
                            tvStatusChip.setText("Pending HQ");
                            tvStatusChip.setBackgroundTintList(getColorStateList(R.color.kua_warning_bg));
                            tvStatusChip.setTextColor(getColor(R.color.kua_warning));
                        }
                    }
                    container.addView(row);
                }
            }

            @Override
            public void onError(ApiError error) {
                container.removeAllViews();
                tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Downloads the PDF into the app cache as receipts/receipt_<id>.pdf, for example
     * receipts/receipt_17.pdf, then opens it in an external viewer through a content URI. The
     * authority is the package name plus ".fileprovider", which must match a provider declared for
     * the app that covers this cache folder.
     */
    private void downloadAndOpenReceipt(int paymentId) {
        File receiptsDir = new File(getCacheDir(), "receipts");
        // mkdirs creates the folder on first use; later calls reuse the existing folder.
        if (!receiptsDir.exists()) {
            receiptsDir.mkdirs();
        }
        File destFile = new File(receiptsDir, "receipt_" + paymentId + ".pdf");
        Toast.makeText(this, "Downloading official receipt...", Toast.LENGTH_SHORT).show();
        
        ApiClient.downloadPdf("/payments/" + paymentId + "/receipt.pdf", destFile, new ApiClient.FileCallback() {
            @Override
            public void onSuccess(File downloadedFile) {
                try {
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, 
                            getPackageName() + ".fileprovider", downloadedFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    // The viewer app can read the file only through this temporary grant, because
                    // the cache directory is private to this app.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Receipt saved to " + downloadedFile.getName(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MainActivity.this, "Failed to download receipt: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and no toast appears.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, label + " copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    // ----- TAB 4: PROFILE & ACCOUNT -----

    private void showAccount() {
        hideAllTabs();
        // Each visit to this tab refetches the profile.
        accountView.setVisibility(View.VISIBLE);
        refreshAccountData();
    }

    /**
     * Profile rows open their screens directly, except Terms, which loads its text from the
     * server, and Log out, which asks for confirmation first.
     */
    private void setupAccountListeners() {
        View itemPersonal = accountView.findViewById(R.id.item_profile_personal_details);
        View itemSecurity = accountView.findViewById(R.id.item_profile_security);
        View itemNotifications = accountView.findViewById(R.id.item_profile_notifications);
        View itemTerms = accountView.findViewById(R.id.item_profile_terms);
        View itemHelp = accountView.findViewById(R.id.item_profile_help);
        View btnLogout = accountView.findViewById(R.id.btn_profile_logout);

        if (itemPersonal != null) {
            itemPersonal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPersonalDetailsPage();
                }
            });
        }

        if (itemSecurity != null) {
            itemSecurity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, ChangePinActivity.class));
                }
            });
        }

        if (itemNotifications != null) {
            itemNotifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, NotificationsActivity.class));
                }
            });
        }

        if (itemTerms != null) {
            itemTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadTerms();
                }
            });
        }

        if (itemHelp != null) {
            itemHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, SupportActivity.class));
                }
            });
        }

        if (btnLogout != null) {
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performLogout();
                }
            });
        }
    }

    /**
     * Fills the profile header from /me. A missing profile object or a failed request leaves the
     * labels as they were, with no message. The avatar letter is the first character of the full
     * name, upper-cased, and is skipped for an empty name.
     */
    private void refreshAccountData() {
        ApiClient.get("/me", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONObject profile = data.optJSONObject("profile");
                if (profile != null) {
                    TextView tvName = accountView.findViewById(R.id.tv_profile_name);
                    TextView tvPhone = accountView.findViewById(R.id.tv_profile_phone);
                    TextView tvLimit = accountView.findViewById(R.id.tv_profile_limit_badge);
                    TextView tvAvatar = accountView.findViewById(R.id.tv_profile_avatar_letter);

                    String name = profile.optString("full_name", "Customer");
                    String phone = profile.optString("phone", "");
                    String limit = profile.optString("approved_limit", "0.00");

                    if (tvName != null) tvName.setText(name);
                    if (tvPhone != null) tvPhone.setText(phone);
                    if (tvLimit != null) tvLimit.setText("Limit " + ApiClient.formatMoney(limit));
                    if (tvAvatar != null && !name.isEmpty()) tvAvatar.setText(name.substring(0, 1).toUpperCase());
                }
            }

            @Override
            public void onError(ApiError error) {
            }
        });
    }

    /**
     * Builds the details screen from the profile cached in sessionManager, with no network call.
     * Every field has a fallback that is used when the profile is null or lacks the key. The phone
     * and account number fall back to values built from the session identifier, and the location
     * joins county and town with a bullet. The status, fee and source extras are fixed strings.
     */
    private void showPersonalDetailsPage() {
        JSONObject profile = sessionManager.getProfile();
        Intent intent = new Intent(this, ApplicantDetailsActivity.class);
        intent.putExtra("EXTRA_NAME", profile != null ? profile.optString("full_name", "Valued Customer") : "Valued Customer");
        intent.putExtra("EXTRA_PHONE", profile != null ? profile.optString("phone", sessionManager.getIdentifier()) : sessionManager.getIdentifier());
        intent.putExtra("EXTRA_ID", profile != null ? profile.optString("account_number", "EC-CUS-" + sessionManager.getIdentifier()) : "EC-CUS-" + sessionManager.getIdentifier());
        intent.putExtra("EXTRA_NATIONAL_ID", profile != null ? profile.optString("national_id", "28394821") : "28394821");
        intent.putExtra("EXTRA_LOCATION", (profile != null ? profile.optString("county", "Nairobi") : "Nairobi") + " • " + (profile != null ? profile.optString("town", "Westlands") : "Westlands"));
        intent.putExtra("EXTRA_OCCUPATION", profile != null ? profile.optString("occupation", "Retail Trader") : "Retail Trader");
        intent.putExtra("EXTRA_STATUS", "Active Customer");
        intent.putExtra("EXTRA_FEE", "Account Active");
        intent.putExtra("EXTRA_SOURCE", "M-Pesa Verified");
        startActivity(intent);
    }

    /**
     * Builds the form in code with numeric password inputs. Only the lengths are checked: both
     * PINs must be exactly 4 characters after trimming. The standard dialog closes on Update PIN
     * even when the check fails, so the user must reopen it after the toast.
     */
    private void showChangePinDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        final EditText etCur = new EditText(this);
        etCur.setHint("Current 4-digit PIN");
        etCur.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(etCur);

        final EditText etNew = new EditText(this);
        etNew.setHint("New 4-digit PIN");
        etNew.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(etNew);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Change Security PIN")
                .setView(layout)
                .setPositiveButton("Update PIN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String cur = etCur.getText().toString().trim();
                        String n = etNew.getText().toString().trim();
                        if (cur.length() != 4 || n.length() != 4) {
                            Toast.makeText(MainActivity.this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject p = new JSONObject();
                        try {
                            p.put("current_pin", cur);
                            p.put("new_pin", n);
                        } catch (Exception ignored) {}
                        ApiClient.post("/auth/change-pin", p, true, new ApiClient.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject data, String message) {
                                Toast.makeText(MainActivity.this, "PIN updated successfully!", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(ApiError error) {
                                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows all notifications as one bulleted text block, with title and body per item; an empty
     * or missing list shows a single line instead.
     */
    private void showNotificationsDialog() {
        ApiClient.get("/notifications", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONArray items = data.optJSONArray("items");
                StringBuilder sb = new StringBuilder();
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject notif = items.optJSONObject(i);
                        if (notif != null) {
                            sb.append("• ").append(notif.optString("title")).append("\n")
                              .append("  ").append(notif.optString("body")).append("\n\n");
                        }
                    }
                } else {
                    sb.append("No notifications.");
                }
                new MaterialAlertDialogBuilder(MainActivity.this)
                        .setTitle("Notifications")
                        .setMessage(sb.toString())
                        .setPositiveButton("Mark All Read", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject readAll = new JSONObject();
                                try { readAll.put("all", true); } catch (Exception ignored) {}
                                // Marks everything read with {"all": true} and ignores the answer.
                                ApiClient.post("/notifications/read", readAll, true, null);
                            }
                        })
                        .setNegativeButton("Close", null)
                        .show();
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showHelpDialog() {
        // Same destination as the help row.
        startActivity(new Intent(this, SupportActivity.class));
    }

    /**
     * Passes false for the flag that every other request in this class sets to true. Shows the
     * server text, or a fixed fallback when the text key is missing; a failed request shows
     * nothing.
     */
    private void loadTerms() {
        ApiClient.get("/terms", false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                new MaterialAlertDialogBuilder(MainActivity.this)
                        .setTitle("Terms & Conditions")
                        .setMessage(data.optString("text", "Acme Lending terms."))
                        .setPositiveButton("OK", null)
                        .show();
            }

            @Override
            public void onError(ApiError error) {
            }
        });
    }

    /**
     * After confirmation, posts the logout without waiting for a reply. It then clears the session
     * and hands navigation to sessionManager at once, so the local logout does not depend on the
     * server answering.
     */
    private void performLogout() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Log Out")
                .setMessage("Are you sure you want to log out of Acme Lending?")
                .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApiClient.post("/auth/logout", null, true, null);
                        sessionManager.clearSessionAndRedirect(MainActivity.this);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The runnable reschedules itself after each poll, giving a fixed 60,000 ms cycle that lasts
     * until onDestroy removes it. The first poll from here comes one minute after creation;
     * onResume covers the immediate check.
     */
    private void setupNotificationPolling() {
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollUnreadNotifications();
                notificationPollHandler.postDelayed(this, 60000);
            }
        };
        notificationPollHandler.postDelayed(pollRunnable, 60000);
    }

    /**
     * Skipped when logged out. Every unread item with an id above 0 is collected for marking read.
     * A system notification is raised only for ids seen neither in this instance nor in
     * sessionManager's record. Both records are updated before showing, so a later poll that
     * returns the same id stays silent. For example, unread ids 5 and 7, with 5 already seen, post
     * one notification for 7 and mark both read.
     */
    private void pollUnreadNotifications() {
        if (!sessionManager.isLoggedIn()) return;
        ApiClient.get("/notifications?unread=1", true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONArray items = data.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    JSONArray readIds = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            int id = item.optInt("id", -1);
                            if (id > 0) {
                                readIds.put(id);
                                if (!seenNotificationIds.contains(id) && !sessionManager.isNotificationSeen(id)) {
                                    seenNotificationIds.add(id);
                                    sessionManager.markNotificationSeen(id);
                                    NotificationHelper.showNotification(MainActivity.this, id, 
                                            item.optString("title", "Acme Lending"),
                                            item.optString("body", ""));
                                }
                            }
                        }
                    }
                    // Sent only when at least one valid id came back; the answer is ignored, and a
                    // failed poll is silent.
                    if (readIds.length() > 0) {
                        JSONObject readPayload = new JSONObject();
                        try { readPayload.put("ids", readIds); } catch (Exception ignored) {}
                        ApiClient.post("/notifications/read", readPayload, true, null);
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
            }
        });
    }
}

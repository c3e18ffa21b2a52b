/*
 * Stand-in for the lender's backend, which can't be had here. It answers the app's ApiClient calls
 * on 127.0.0.1, in the same wire format, from state kept in memory and seeded from
 * stubs/data/stand-in-seed.json. Every answer is computed from that state and the request. What HQ
 * does in the real system (approving applicants, disbursing, confirming manual payments) is not an
 * endpoint: the seed holds accounts, loans and applicants in those states.
 */
package com.example.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LendingServer {

    private static final double FEE_RATE = 0.075;
    private static final int MAX_PIN_ATTEMPTS = 5;
    private static final double COMMISSION_PER_APPROVAL = 500;
    private static final Pattern ID_PATH = Pattern.compile("/(loans|payments|agent/applicants)/(\\d+)/([a-z.-]+)");

    public final JSONObject config;
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    public final List<JSONObject> loans = new ArrayList<>();
    public final List<JSONObject> payments = new ArrayList<>();
    public final List<JSONObject> notifications = new ArrayList<>();
    public final List<JSONObject> applicants = new ArrayList<>();

    private final JSONObject terms;
    public final JSONArray products;
    private final Map<Integer, byte[]> uploads = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> idempotentResults = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final PrintStream log;
    private final LocalDate today = LocalDate.now();
    private int nextId = 1000;
    private int nextFileId = 100;

    /** Port 0 takes any free port. */
    public LendingServer(int port, PrintStream log) throws Exception {
        this.log = log;
        JSONObject seed;
        try (InputStream in = LendingServer.class.getResourceAsStream("/stand-in-seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Cannot read the stand-in seed", e);
        }
        config = seed.getJSONObject("config");
        terms = seed.getJSONObject("terms");
        products = seed.getJSONArray("products");
        for (JSONObject account : list(seed.getJSONArray("accounts"))) {
            accounts.put(account.getString("identifier"), account);
        }
        // The seed gives dates as days from today, so it stays valid whenever it is run.
        for (JSONObject loan : list(seed.getJSONArray("loans"))) {
            loan.put("due_date", today.plusDays(loan.getInt("due_in_days")).toString());
            loans.add(loan);
        }
        for (JSONObject payment : list(seed.getJSONArray("payments"))) {
            payment.put("created_at", today.minusDays(payment.getInt("days_ago")).toString());
            payments.add(payment);
        }
        for (JSONObject notification : list(seed.getJSONArray("notifications"))) {
            notification.put("created_at", today.minusDays(notification.getInt("days_ago")).toString());
            notifications.add(notification);
        }
        applicants.addAll(list(seed.getJSONArray("applicants")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** Thrown by a rule that refuses the request; carries the error answer. */
    private static class Refusal extends Exception {
        final Reply reply;

        Refusal(Reply reply) {
            this.reply = reply;
        }
    }

    private static class Request {
        String method;
        String path;
        String query;
        Headers headers;
        byte[] body;
        JSONObject caller;

        JSONObject json() throws Exception {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath().substring("/api".length());
        request.query = exchange.getRequestURI().getQuery();
        request.headers = exchange.getRequestHeaders();
        request.body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        synchronized (this) {
            try {
                reply = route(request);
            } catch (Refusal refusal) {
                reply = refusal.reply;
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", ("The stand-in failed: " + e).getBytes(StandardCharsets.UTF_8));
            }
        }
        log.println("[stand-in] " + request.method + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private static Reply ok(JSONObject data, String message) throws Exception {
        JSONObject body = new JSONObject().put("ok", true).put("message", message).put("data", data);
        return new Reply(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String code, String message, String field, int attemptsLeft) throws Exception {
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        if (field != null) error.put("field", field);
        if (attemptsLeft >= 0) error.put("attempts_left", attemptsLeft);
        JSONObject body = new JSONObject().put("ok", false).put("error", error);
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Refusal refuse(int status, String code, String message, String field) throws Exception {
        return new Refusal(error(status, code, message, field, -1));
    }

    private Reply route(Request r) throws Exception {
        String call = r.method + " " + r.path;
        switch (call) {
            case "GET /config":
                return ok(config, "");
            case "GET /terms":
                return ok(terms, "");
            case "POST /auth/activate":
                return activate(r.json());
            case "POST /auth/login":
                return login(r.json());
            case "POST /auth/forgot":
                return forgotPin(r.json());
            case "POST /auth/reset":
                return resetPin(r.json());
            default:
                break;
        }
        r.caller = accounts.get(tokens.get(bearerToken(r)));
        if (r.caller == null) {
            return error(401, "AUTH_REQUIRED", "Your session has ended. Please sign in again.", null, -1);
        }
        if (r.path.startsWith("/agent/") && !"agent".equals(r.caller.getString("role"))) {
            return error(403, "FORBIDDEN", "Only field agents can do this.", null, -1);
        }
        switch (call) {
            case "POST /auth/change-pin":
                return changePin(r);
            case "POST /auth/logout":
                tokens.remove(bearerToken(r));
                return ok(new JSONObject(), "Signed out.");
            case "GET /me":
                return ok(new JSONObject().put("profile", r.caller.getJSONObject("profile")), "");
            case "GET /dashboard":
                return dashboard(r.caller);
            case "GET /statement":
                return statement(r.caller);
            case "GET /loans":
                return ok(new JSONObject().put("items", loansJson(loansOf(id(r.caller)))), "");
            case "GET /products":
                return ok(new JSONObject().put("products", products), "");
            case "POST /loans/quote":
                return ok(quote(r.caller, r.json()), "");
            case "POST /loans":
                return requestLoan(r);
            case "POST /payments":
                return pay(r.caller, r.json());
            case "GET /payments":
                return paymentHistory(r.caller);
            case "GET /notifications":
                return notificationList(r.caller, r.query != null && r.query.contains("unread=1"));
            case "POST /notifications/read":
                return markRead(r.caller, r.json());
            case "GET /agent/dashboard":
                return agentDashboard(r.caller);
            case "GET /agent/applicants":
                return agentApplicants(r.caller);
            case "POST /agent/uploads":
                return upload(r);
            case "POST /agent/applicants":
                return newApplicant(r);
            case "GET /agent/reports/arrears":
                return arrears(r.caller);
            default:
                break;
        }
        Matcher m = ID_PATH.matcher(r.path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            String target = m.group(1) + " " + m.group(3);
            if ("POST".equals(r.method) && "loans cancel".equals(target)) return cancelLoan(r.caller, id);
            if ("GET".equals(r.method) && "payments receipt.pdf".equals(target)) return receipt(r.caller, id);
            if ("POST".equals(r.method) && "agent/applicants resubmit".equals(target)) return resubmit(r.caller, id, r.json());
            if ("POST".equals(r.method) && "agent/applicants pay-registration-fee".equals(target)) {
                return payRegistrationFee(r.caller, id, r.json());
            }
        }
        return error(404, "NOT_FOUND", "No such call: " + call, null, -1);
    }

    // ---------------------------------------------------------------- accounts and sign-in

    private Reply activate(JSONObject json) throws Exception {
        JSONObject account = accountFor(json.optString("identifier"));
        String status = account.getString("status");
        if ("active".equals(status)) {
            throw refuse(409, "ALREADY_ACTIVATED", "This account is already active. Sign in with your PIN.", null);
        }
        if (!"not_activated".equals(status)) throw statusRefusal(account);
        if (!account.getString("activation_code").equals(json.optString("code"))) {
            throw refuse(400, "INVALID_CODE", "The activation code is not correct.", "code");
        }
        String pin = checkedPin(json.optString("new_pin"));
        account.put("pin", pin).put("status", "active").put("attempts_left", MAX_PIN_ATTEMPTS);
        account.remove("activation_code");
        return ok(newSession(account), "Account activated.");
    }

    private Reply login(JSONObject json) throws Exception {
        JSONObject account = accountFor(json.optString("identifier"));
        if (!"active".equals(account.getString("status"))) throw statusRefusal(account);
        int left = account.optInt("attempts_left", MAX_PIN_ATTEMPTS);
        if (left > 0 && !account.getString("pin").equals(json.optString("pin"))) {
            left--;
            account.put("attempts_left", left);
            if (left > 0) return error(401, "INVALID_CREDENTIALS", "Wrong PIN.", "pin", left);
        }
        if (left <= 0) {
            throw refuse(423, "TOO_MANY_ATTEMPTS", "Too many wrong PINs. Reset your PIN to sign in.", null);
        }
        account.put("attempts_left", MAX_PIN_ATTEMPTS);
        return ok(newSession(account), "Signed in.");
    }

    /** The code stands for the e-mail that the real system sends; it is printed to the log. */
    private Reply forgotPin(JSONObject json) throws Exception {
        JSONObject account = accountFor(json.optString("identifier"));
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        resetCodes.put(id(account), code);
        log.println("[stand-in] PIN reset code for " + id(account) + ": " + code);
        return ok(new JSONObject(), "A reset code was sent to your e-mail.");
    }

    private Reply resetPin(JSONObject json) throws Exception {
        JSONObject account = accountFor(json.optString("identifier"));
        String code = resetCodes.get(id(account));
        if (code == null || !code.equals(json.optString("code"))) {
            throw refuse(400, "INVALID_CODE", "The reset code is not correct.", "code");
        }
        String pin = checkedPin(json.optString("new_pin"));
        resetCodes.remove(id(account));
        account.put("pin", pin).put("attempts_left", MAX_PIN_ATTEMPTS);
        return ok(new JSONObject(), "PIN reset.");
    }

    private Reply changePin(Request r) throws Exception {
        JSONObject json = r.json();
        if (!r.caller.getString("pin").equals(json.optString("current_pin"))) {
            throw refuse(400, "INVALID_PIN", "The current PIN is not correct.", "current_pin");
        }
        r.caller.put("pin", checkedPin(json.optString("new_pin")));
        return ok(new JSONObject(), "PIN changed.");
    }

    private JSONObject accountFor(String identifier) throws Exception {
        JSONObject account = accounts.get(identifier.trim());
        if (account == null) {
            throw refuse(404, "ACCOUNT_NOT_FOUND", "No account uses this phone number or agent code.", "identifier");
        }
        return account;
    }

    private static Refusal statusRefusal(JSONObject account) throws Exception {
        switch (account.getString("status")) {
            case "not_activated":
                return refuse(403, "NEEDS_ACTIVATION", "Activate your account with the code sent to your e-mail.", null);
            case "pending_review":
                return refuse(403, "PENDING_REVIEW", account.getString("status_message"), null);
            case "rejected":
                return refuse(403, "REJECTED", account.getString("status_message"), null);
            default:
                return refuse(403, "ACCOUNT_SUSPENDED", account.getString("status_message"), null);
        }
    }

    private static String checkedPin(String pin) throws Exception {
        if (!pin.matches("\\d{4}")) throw refuse(400, "VALIDATION_ERROR", "The PIN must be 4 digits.", "new_pin");
        return pin;
    }

    private JSONObject newSession(JSONObject account) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, id(account));
        return new JSONObject().put("role", account.getString("role")).put("token", token)
                .put("profile", account.getJSONObject("profile"));
    }

    /** The caller's Idempotency-Key, or null when the request has none. */
    private static String idempotencySlot(Request r) throws Exception {
        String key = r.headers.getFirst("Idempotency-Key");
        return key == null ? null : id(r.caller) + " " + key;
    }

    private static String bearerToken(Request r) {
        String header = r.headers.getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    // ---------------------------------------------------------------- borrower

    private Reply dashboard(JSONObject account) throws Exception {
        JSONObject profile = account.getJSONObject("profile");
        JSONObject active = openLoan(id(account), "ACTIVE");
        JSONObject pending = openLoan(id(account), "PENDING_DISBURSEMENT");
        JSONObject data = new JSONObject()
                .put("borrower", new JSONObject().put("full_name", profile.getString("full_name")))
                .put("limit", new JSONObject().put("available", money(available(account))))
                .put("can_borrow", active == null && pending == null)
                .put("payment", new JSONObject().put("paybill", config.getString("paybill_number"))
                        .put("account_number", active != null ? active.getString("loan_no") : profile.optString("account_number", id(account))));
        if (active != null) {
            data.put("current_loan", new JSONObject().put("id", active.getInt("id")).put("loan_no", active.getString("loan_no"))
                    .put("balance", money(active.getDouble("balance"))).put("due_date", active.getString("due_date")));
            data.put("borrow_block", new JSONObject().put("message", "Repay loan " + active.getString("loan_no") + " before borrowing again."));
        } else if (pending != null) {
            data.put("pending_request", new JSONObject().put("id", pending.getInt("id")).put("net_amount", money(pending.getDouble("amount"))));
            data.put("borrow_block", new JSONObject().put("message", "Your request " + pending.getString("loan_no") + " is waiting for disbursement."));
        }
        return ok(data, "");
    }

    private Reply statement(JSONObject account) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject loan : loansOf(id(account))) {
            items.put(new JSONObject().put("type", "LOAN").put("ref", loan.getString("loan_no"))
                    .put("amount", money(loan.getDouble("amount"))).put("status", loan.getString("status")));
        }
        for (JSONObject payment : paymentsOf(id(account))) {
            items.put(new JSONObject().put("type", "PAYMENT").put("ref", payment.getString("mpesa_ref"))
                    .put("amount", money(payment.getDouble("amount"))).put("status", payment.getString("status"))
                    .put("date", payment.getString("created_at")));
        }
        return ok(new JSONObject().put("items", items).put("page", 1), "");
    }

    /**
     * Out of range, not a multiple of 50 or over the available limit: an error naming "amount".
     */
    private JSONObject quote(JSONObject account, JSONObject json) throws Exception {
        JSONObject product = null;
        for (JSONObject p : list(products)) {
            if (json.has("product_id") ? p.getInt("id") == json.optInt("product_id") : !p.getBoolean("locked")) {
                product = p;
                break;
            }
        }
        if (product == null) throw refuse(404, "PRODUCT_NOT_FOUND", "No such loan product.", "product_id");
        if (product.getBoolean("locked")) throw refuse(403, "PRODUCT_LOCKED", product.getString("unlock_message"), "product_id");
        double amount = json.optDouble("amount", 0);
        double min = product.getDouble("min_amount");
        double max = product.getDouble("max_amount");
        if (amount < min || amount > max) {
            throw refuse(400, "VALIDATION_ERROR", "Choose an amount from KSh " + whole(min) + " to KSh " + whole(max) + ".", "amount");
        }
        if (amount % 50 != 0) throw refuse(400, "VALIDATION_ERROR", "The amount must be a multiple of KSh 50.", "amount");
        double available = available(account);
        if (amount > available) {
            throw refuse(400, "LIMIT_EXCEEDED", "The amount is above your available limit of KSh " + whole(available) + ".", "amount");
        }
        JSONObject term = null;
        for (JSONObject t : list(product.getJSONArray("terms"))) {
            if (t.getInt("days") == json.optInt("term_days")) term = t;
        }
        if (term == null) throw refuse(400, "VALIDATION_ERROR", "Choose one of the product's repayment periods.", "term_days");
        double interest = round2(amount * term.getDouble("rate"));
        double fee = round2(amount * FEE_RATE);
        return new JSONObject().put("product_id", product.getInt("id")).put("amount", money(amount))
                .put("term_days", term.getInt("days")).put("net_amount", money(amount))
                .put("interest_amount", money(interest)).put("fee_amount", money(fee))
                .put("total_due", money(amount + interest))
                .put("estimated_due_date", today.plusDays(term.getInt("days")).toString())
                .put("note", "The processing fee of KSh " + money(fee) + " is paid by M-Pesa before disbursement.")
                .put("terms_version", terms.getString("version"));
    }

    /** The same Idempotency-Key gives back the loan that the first request made. */
    private Reply requestLoan(Request r) throws Exception {
        String key = idempotencySlot(r);
        if (idempotentResults.containsKey(key)) return ok(idempotentResults.get(key), "Loan request received.");
        JSONObject json = r.json();
        if (!json.optBoolean("accept_terms")) throw refuse(400, "TERMS_NOT_ACCEPTED", "Accept the loan terms to continue.", "accept_terms");
        if (json.optString("processing_fee_ref").isEmpty()) {
            throw refuse(400, "FEE_REQUIRED", "Pay the processing fee first.", "processing_fee_ref");
        }
        if (openLoan(id(r.caller), "ACTIVE") != null || openLoan(id(r.caller), "PENDING_DISBURSEMENT") != null) {
            throw refuse(409, "LOAN_EXISTS", "You already have an open loan or request.", null);
        }
        JSONObject quote = quote(r.caller, json);
        int id = nextId++;
        double amount = json.getDouble("amount");
        double total = Double.parseDouble(quote.getString("total_due"));
        JSONObject loan = new JSONObject().put("id", id).put("loan_no", String.format(Locale.US, "LN-%06d", id))
                .put("borrower", id(r.caller)).put("amount", amount).put("term_days", quote.getInt("term_days"))
                .put("interest", total - amount).put("balance", total).put("status", "PENDING_DISBURSEMENT")
                .put("due_date", quote.getString("estimated_due_date"))
                .put("processing_fee_ref", json.getString("processing_fee_ref"));
        loans.add(loan);
        notify(id(r.caller), "Loan request received", "Your request " + loan.getString("loan_no") + " for KSh "
                + whole(amount) + " was received. HQ will send it by M-Pesa shortly.", "LOAN");
        JSONObject result = new JSONObject().put("id", id).put("loan_no", loan.getString("loan_no"))
                .put("net_amount", quote.getString("net_amount")).put("total_due", money(total))
                .put("due_date", loan.getString("due_date")).put("status", "PENDING_DISBURSEMENT");
        if (key != null) idempotentResults.put(key, result);
        return ok(result, "Loan request received.");
    }

    private Reply cancelLoan(JSONObject account, int loanId) throws Exception {
        JSONObject loan = loanById(loanId);
        if (loan == null || !loan.getString("borrower").equals(id(account))) {
            throw refuse(404, "LOAN_NOT_FOUND", "No such loan.", null);
        }
        if (!"PENDING_DISBURSEMENT".equals(loan.getString("status"))) {
            throw refuse(409, "NOT_CANCELLABLE", "Only a pending loan request can be cancelled.", null);
        }
        loan.put("status", "CANCELLED");
        return ok(new JSONObject().put("id", loanId).put("status", "CANCELLED"), "Loan request cancelled.");
    }

    /**
     * With mpesa_receipt (an STK payment) the payment is COMPLETED and lowers its loan's balance;
     * with mpesa_ref (a Paybill confirmation) it stays PENDING until HQ confirms it.
     */
    private Reply pay(JSONObject account, JSONObject json) throws Exception {
        double amount = json.optDouble("amount", 0);
        if (!(amount > 0)) throw refuse(400, "VALIDATION_ERROR", "The amount must be above 0.", "amount");
        boolean stk = json.has("mpesa_receipt");
        String reference = stk ? json.optString("mpesa_receipt") : json.optString("mpesa_ref");
        String field = stk ? "mpesa_receipt" : "mpesa_ref";
        if (reference.isEmpty()) throw refuse(400, "VALIDATION_ERROR", "Enter the M-Pesa reference.", field);
        if (referenceUsed(reference)) throw refuse(409, "DUPLICATE_REFERENCE", "This M-Pesa reference was used before.", field);
        JSONObject loan = payableLoan(account, json);
        if (stk && (loan == null || !"ACTIVE".equals(loan.getString("status")))) {
            throw refuse(404, "LOAN_NOT_FOUND", "There is no open loan to apply this payment to.", null);
        }
        String borrower = loan != null ? loan.getString("borrower") : id(account);
        JSONObject payment = new JSONObject().put("id", nextId++).put("borrower", borrower).put("payer", id(account))
                .put("loan_id", loan != null ? loan.getInt("id") : 0).put("amount", amount).put("mpesa_ref", reference)
                .put("status", stk ? "COMPLETED" : "PENDING").put("source", json.optString("source", "MANUAL"))
                .put("note", json.optString("note")).put("created_at", today.toString());
        payments.add(payment);
        if (stk) {
            double balance = Math.max(0, round2(loan.getDouble("balance") - amount));
            loan.put("balance", balance);
            if (balance == 0) loan.put("status", "CLOSED");
            notify(borrower, "Payment received", "We received KSh " + money(amount) + " (" + reference + ") for "
                    + loan.getString("loan_no") + ". Balance: KSh " + money(balance) + ".", "PAYMENT");
        }
        return ok(new JSONObject().put("id", payment.getInt("id")).put("status", payment.getString("status"))
                .put("mpesa_ref", reference), stk ? "Payment received." : "Payment submitted for HQ confirmation.");
    }

    /** By loan_id or loan_no when given (the caller's own, or an agent's customer's), else the caller's open loan. */
    private JSONObject payableLoan(JSONObject account, JSONObject json) throws Exception {
        if (!json.has("loan_id") && !json.has("loan_no")) return openLoan(id(account), "ACTIVE");
        for (JSONObject loan : loans) {
            boolean match = json.has("loan_id") ? loan.getInt("id") == json.optInt("loan_id")
                    : loan.getString("loan_no").equals(json.optString("loan_no"));
            String owner = loan.getString("borrower");
            if (match && (owner.equals(id(account)) || customersOf(id(account)).contains(owner))) return loan;
        }
        throw refuse(404, "LOAN_NOT_FOUND", "No such loan.", json.has("loan_id") ? "loan_id" : "loan_no");
    }

    private Reply paymentHistory(JSONObject account) throws Exception {
        JSONArray items = new JSONArray();
        List<JSONObject> mine = paymentsOf(id(account));
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject p = mine.get(i);
            items.put(new JSONObject().put("id", p.getInt("id")).put("amount", money(p.getDouble("amount")))
                    .put("mpesa_ref", p.getString("mpesa_ref")).put("status", p.getString("status"))
                    .put("reject_reason", p.optString("reject_reason")).put("created_at", p.getString("created_at")));
        }
        return ok(new JSONObject().put("items", items), "");
    }

    private Reply receipt(JSONObject account, int paymentId) throws Exception {
        for (JSONObject p : paymentsOf(id(account))) {
            if (p.getInt("id") == paymentId && "COMPLETED".equals(p.getString("status"))) {
                JSONObject loan = loanById(p.getInt("loan_id"));
                return new Reply(200, "application/pdf", receiptPdf(new String[]{
                        "Acme Lending - M-Pesa payment receipt",
                        "Receipt no: " + p.getInt("id"),
                        "M-Pesa reference: " + p.getString("mpesa_ref"),
                        "Amount: KSh " + money(p.getDouble("amount")),
                        "Loan: " + (loan != null ? loan.getString("loan_no") : "-"),
                        "Paid on: " + p.getString("created_at")}));
            }
        }
        throw refuse(404, "RECEIPT_NOT_FOUND", "There is no receipt for this payment.", null);
    }

    private Reply notificationList(JSONObject account, boolean unreadOnly) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JSONObject n = notifications.get(i);
            if (!n.getString("account").equals(id(account)) || (unreadOnly && n.getBoolean("is_read"))) continue;
            items.put(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
                    .put("body", n.getString("body")).put("type", n.getString("type"))
                    .put("is_read", n.getBoolean("is_read")).put("created_at", n.getString("created_at")));
        }
        return ok(new JSONObject().put("items", items), "");
    }

    /** Takes {all: true}, {id} or {ids: [...]}. */
    private Reply markRead(JSONObject account, JSONObject json) throws Exception {
        JSONArray ids = json.optJSONArray("ids");
        int updated = 0;
        for (JSONObject n : notifications) {
            if (!n.getString("account").equals(id(account))) continue;
            int id = n.getInt("id");
            boolean listed = false;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                listed |= ids.optInt(i) == id;
            }
            if (json.optBoolean("all") || json.optInt("id", -1) == id || listed) {
                n.put("is_read", true);
                updated++;
            }
        }
        return ok(new JSONObject().put("updated", updated), "");
    }

    // ---------------------------------------------------------------- agent

    private Reply agentDashboard(JSONObject agent) throws Exception {
        int total = 0;
        int approved = 0;
        int pending = 0;
        for (JSONObject a : applicantsOf(id(agent))) {
            total++;
            if ("APPROVED".equals(a.getString("status"))) approved++;
            if ("PENDING_APPROVAL".equals(a.getString("status"))) pending++;
        }
        double disbursed = 0;
        for (JSONObject loan : loans) {
            String status = loan.getString("status");
            if (customersOf(id(agent)).contains(loan.getString("borrower")) && ("ACTIVE".equals(status) || "CLOSED".equals(status))) {
                disbursed += loan.getDouble("amount");
            }
        }
        return ok(new JSONObject().put("total_applicants", total).put("approved_applicants", approved)
                .put("total_commission", approved * COMMISSION_PER_APPROVAL).put("disbursed_volume", disbursed)
                .put("counts", new JSONObject().put("total", total).put("approved", approved).put("pending", pending)), "");
    }

    private Reply agentApplicants(JSONObject agent) throws Exception {
        JSONArray items = new JSONArray();
        List<JSONObject> mine = applicantsOf(id(agent));
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject copy = new JSONObject(mine.get(i).toString());
            copy.remove("agent");
            copy.remove("account");
            items.put(copy);
        }
        return ok(new JSONObject().put("items", items), "");
    }

    /** multipart/form-data with a text part "kind" and a file part "file". */
    private Reply upload(Request r) throws Exception {
        String type = r.headers.getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type == null ? "" : type);
        if (!boundary.find()) throw refuse(400, "VALIDATION_ERROR", "Send the file as multipart/form-data.", "file");
        // ISO-8859-1 maps every byte to one char, so the file part's bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String kind = null;
        byte[] file = null;
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (head.contains("name=\"kind\"")) kind = content;
            if (head.contains("name=\"file\"")) file = content.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (file == null || file.length == 0) throw refuse(400, "VALIDATION_ERROR", "The file is missing or empty.", "file");
        int fileId = nextFileId++;
        uploads.put(fileId, file);
        return ok(new JSONObject().put("file_id", fileId).put("kind", kind).put("size", file.length), "Uploaded.");
    }

    private Reply newApplicant(Request r) throws Exception {
        String key = idempotencySlot(r);
        if (idempotentResults.containsKey(key)) return ok(idempotentResults.get(key), "Application received.");
        JSONObject applicant = r.json();
        for (String field : new String[]{"full_name", "phone", "national_id"}) {
            if (applicant.optString(field).trim().isEmpty()) throw refuse(400, "VALIDATION_ERROR", "This field is required.", field);
        }
        JSONObject files = applicant.optJSONObject("files");
        for (String kind : new String[]{"id_front", "id_back", "selfie"}) {
            if (files == null || !uploads.containsKey(files.optInt(kind, -1))) {
                throw refuse(400, "VALIDATION_ERROR", "Upload the " + kind.replace('_', ' ') + " photo first.", "files");
            }
        }
        int id = nextId++;
        applicant.put("id", id).put("agent", id(r.caller)).put("reference", String.format(Locale.US, "APP-%04d", id))
                .put("status", "PENDING_APPROVAL").put("registration_fee_status", "PENDING")
                .put("registration_fee_amount", 200).put("created_at", today.toString());
        applicants.add(applicant);
        JSONObject result = new JSONObject().put("id", id).put("reference", applicant.getString("reference"))
                .put("status", "PENDING_APPROVAL");
        if (key != null) idempotentResults.put(key, result);
        return ok(result, "Application received.");
    }

    private Reply resubmit(JSONObject agent, int applicantId, JSONObject json) throws Exception {
        JSONObject applicant = applicantOf(agent, applicantId);
        if (!"INFO_REQUIRED".equals(applicant.getString("status"))) {
            throw refuse(409, "NOT_RESUBMITTABLE", "Only an application that HQ sent back can be resubmitted.", null);
        }
        JSONObject files = applicant.optJSONObject("files");
        if (files == null) {
            files = new JSONObject();
            applicant.put("files", files);
        }
        for (Iterator<String> fields = json.keys(); fields.hasNext(); ) {
            String field = fields.next();
            if (!"files".equals(field)) applicant.put(field, json.get(field));
        }
        JSONObject newFiles = json.optJSONObject("files");
        for (Iterator<String> kinds = newFiles != null ? newFiles.keys() : new ArrayList<String>().iterator(); kinds.hasNext(); ) {
            String kind = kinds.next();
            files.put(kind, newFiles.getInt(kind));
        }
        applicant.put("status", "PENDING_APPROVAL").remove("info_request_note");
        return ok(new JSONObject().put("id", applicantId).put("reference", applicant.getString("reference"))
                .put("status", "PENDING_APPROVAL"), "Application resubmitted.");
    }

    private Reply payRegistrationFee(JSONObject agent, int applicantId, JSONObject json) throws Exception {
        JSONObject applicant = applicantOf(agent, applicantId);
        String reference = json.optString("mpesa_ref");
        if (!(json.optDouble("amount", 0) > 0)) throw refuse(400, "VALIDATION_ERROR", "The amount must be above 0.", "amount");
        if (reference.isEmpty()) throw refuse(400, "VALIDATION_ERROR", "Enter the M-Pesa reference.", "mpesa_ref");
        if ("PAID".equals(applicant.getString("registration_fee_status"))) {
            throw refuse(409, "ALREADY_PAID", "The registration fee is already paid.", null);
        }
        if (referenceUsed(reference)) throw refuse(409, "DUPLICATE_REFERENCE", "This M-Pesa reference was used before.", "mpesa_ref");
        applicant.put("registration_fee_status", "PAID").put("registration_fee_ref", reference)
                .put("registration_fee_paid_at", today.toString());
        return ok(new JSONObject().put("id", applicantId).put("registration_fee_status", "PAID"), "Registration fee recorded.");
    }

    /** Overdue: an active loan of the agent's customers whose due date has passed with a balance left. */
    private Reply arrears(JSONObject agent) throws Exception {
        List<String> customers = customersOf(id(agent));
        JSONArray overdue = new JSONArray();
        JSONArray items = new JSONArray();
        List<String> overdueClients = new ArrayList<>();
        double totalArrears = 0;
        double totalDues = 0;
        for (JSONObject loan : loans) {
            String borrower = loan.getString("borrower");
            if (!customers.contains(borrower) || !"ACTIVE".equals(loan.getString("status"))) continue;
            double balance = loan.getDouble("balance");
            totalDues += balance;
            long days = ChronoUnit.DAYS.between(LocalDate.parse(loan.getString("due_date")), today);
            if (days <= 0 || balance <= 0) continue;
            totalArrears += balance;
            if (!overdueClients.contains(borrower)) overdueClients.add(borrower);
            JSONObject profile = accounts.get(borrower).getJSONObject("profile");
            overdue.put(new JSONObject().put("borrower_name", profile.getString("full_name"))
                    .put("borrower_phone", profile.getString("phone")).put("loan_no", loan.getString("loan_no"))
                    .put("days_overdue", days).put("overdue_amount", balance).put("balance", balance));
            items.put(new JSONObject().put("borrower_name", profile.getString("full_name"))
                    .put("borrower_phone", profile.getString("phone")).put("national_id", profile.optString("national_id"))
                    .put("loan_no", loan.getString("loan_no")).put("amount", loan.getDouble("amount"))
                    .put("balance", balance).put("arrears_amount", balance).put("days_overdue", days)
                    .put("due_date", loan.getString("due_date")));
        }
        JSONObject summary = new JSONObject().put("total_arrears", totalArrears).put("total_dues", totalDues)
                .put("overdue_clients_count", overdueClients.size()).put("overdue_count", overdue.length());
        return ok(new JSONObject().put("summary", summary).put("overdue_loans", overdue).put("items", items), "");
    }

    // ---------------------------------------------------------------- state helpers

    private static String id(JSONObject account) throws Exception {
        return account.getString("identifier");
    }

    private double available(JSONObject account) throws Exception {
        double used = 0;
        for (JSONObject loan : loansOf(id(account))) {
            String status = loan.getString("status");
            if ("ACTIVE".equals(status) || "PENDING_DISBURSEMENT".equals(status)) used += loan.getDouble("amount");
        }
        return Math.max(0, account.getJSONObject("profile").getDouble("approved_limit") - used);
    }

    private List<JSONObject> loansOf(String borrower) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject loan : loans) {
            if (loan.getString("borrower").equals(borrower)) result.add(0, loan);
        }
        return result;
    }

    private static JSONArray loansJson(List<JSONObject> list) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject loan : list) {
            items.put(new JSONObject().put("id", loan.getInt("id")).put("loan_no", loan.getString("loan_no"))
                    .put("status", loan.getString("status")).put("amount", money(loan.getDouble("amount")))
                    .put("balance", money(loan.getDouble("balance"))).put("due_date", loan.getString("due_date")));
        }
        return items;
    }

    private JSONObject openLoan(String borrower, String status) throws Exception {
        for (JSONObject loan : loansOf(borrower)) {
            if (status.equals(loan.getString("status"))) return loan;
        }
        return null;
    }

    private JSONObject loanById(int loanId) throws Exception {
        for (JSONObject loan : loans) {
            if (loan.getInt("id") == loanId) return loan;
        }
        return null;
    }

    private List<JSONObject> paymentsOf(String borrower) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject p : payments) {
            if (p.getString("borrower").equals(borrower)) result.add(p);
        }
        return result;
    }

    private boolean referenceUsed(String reference) throws Exception {
        for (JSONObject p : payments) {
            if (p.getString("mpesa_ref").equalsIgnoreCase(reference)) return true;
        }
        for (JSONObject a : applicants) {
            if (reference.equalsIgnoreCase(a.optString("registration_fee_ref"))) return true;
        }
        return false;
    }

    private void notify(String account, String title, String body, String type) throws Exception {
        notifications.add(new JSONObject().put("id", nextId++).put("account", account).put("title", title)
                .put("body", body).put("type", type).put("is_read", false).put("created_at", today.toString()));
    }

    private List<JSONObject> applicantsOf(String agent) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject a : applicants) {
            if (a.getString("agent").equals(agent)) result.add(a);
        }
        return result;
    }

    private JSONObject applicantOf(JSONObject agent, int applicantId) throws Exception {
        for (JSONObject a : applicantsOf(id(agent))) {
            if (a.getInt("id") == applicantId) return a;
        }
        throw refuse(404, "APPLICANT_NOT_FOUND", "No such applicant.", null);
    }

    /** The borrower accounts opened from this agent's applicants. */
    private List<String> customersOf(String agent) throws Exception {
        List<String> result = new ArrayList<>();
        for (JSONObject a : applicantsOf(agent)) {
            if (a.has("account")) result.add(a.getString("account"));
        }
        return result;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    private static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String whole(double value) {
        return String.format(Locale.US, "%,.0f", value);
    }

    /** A one-page PDF with one line of text for each entry. */
    private static byte[] receiptPdf(String[] lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 18 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}

/*
 * Base class for the tests here. Before each test it clears the SessionManager and DataManager
 * singletons and starts a LendingServer on a free port. It then stores that server's base URL in
 * ApiClient's preferences and initialises ApiClient; after the test it stops the server. Whatever
 * the server prints goes both to standard output and to serverLog. The helpers launch activities,
 * sign in, click views, press dialog buttons, read text and RecyclerView rows, and wait for
 * toasts, dialogs and started screens. Every wait goes through waitUntil, because ApiClient
 * answers from other threads.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.data.DataManager;
import com.example.stub.LendingServer;
import com.example.util.ApiClient;
import com.example.util.SessionManager;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: a fresh stand-in server on 127.0.0.1 with ApiClient's base-URL setting pointing
 * at it, the app's singletons reset, and waits that run the main looper while answers arrive.
 */
public abstract class AppTestBase {
    /**
     * The Robolectric application of the running test, used by every helper as its Context.
     */
    protected Application app;
    protected LendingServer server;
    /** What the stand-in printed during this test. */
    protected final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each class's static instance field is set to null by reflection, so no object built
        // during an earlier test is left in it.
        for (Class<?> singleton : new Class<?>[]{SessionManager.class, DataManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 lets the system choose a free port, which baseUrl then reports. The PrintStream
        // is created with autoflush on.
        server = new LendingServer(0, new PrintStream(new TeeOutputStream(), true));
        server.start();
        // The URL is written with commit, so it is stored before ApiClient.init runs.
        app.getSharedPreferences("api_client", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.baseUrl()).commit();
        ApiClient.init(app);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Sends every byte the server prints both to standard output and to serverLog.
     */
    private class TeeOutputStream extends OutputStream {
        @Override
        public void write(int b) {
            System.out.write(b);
            serverLog.write(b);
        }
    }

    /** Runs the main looper until the condition holds: answers arrive from ApiClient's threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The 10-second deadline is real time. Each round advances the looper's clock 10 ms,
        // running tasks due by then, and sleeps 5 ms so ApiClient's threads can progress. A long
        // wait therefore also moves SystemClock forward, 10 ms per round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is already due once the condition holds, so the screen reflects the answer
        // that met it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real sign-in against the stand-in, stored as the app stores it. */
    protected void signIn(String identifier, String pin) throws Exception {
        SessionManager session = SessionManager.getInstance(app);
        // A one-element array lets the callback set a flag that the waiting lambda can read.
        boolean[] signedIn = {false};
        JSONObject login = new JSONObject().put("identifier", identifier).put("pin", pin);
        ApiClient.post("/auth/login", login, false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // The session stores the identifier passed in here, together with the token, role
                // and profile taken from the answer.
                session.saveSession(data.optString("token"), data.optString("role"), identifier, data.optJSONObject("profile"));
                signedIn[0] = true;
            }

            @Override
            public void onError(com.example.util.ApiError error) {
                // Any error fails the test with the ApiError's text.
                throw new AssertionError(error.toString());
            }
        });
        waitUntil(() -> signedIn[0]);
    }

    protected <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app, activityClass));
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before any helper reads them.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Waits for the next screen the app starts and checks which one it is. */
    protected Intent expectStarted(Class<? extends Activity> expected) {
        Intent next = waitForStarted();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    protected Intent waitForStarted() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // call consumes one started screen; the lambda keeps that intent in the array.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static AlertDialog waitForDialog() {
        Dialog[] shown = new Dialog[1];
        // The latest dialog may be one already dismissed, so it must also be showing; the cast
        // requires an androidx AlertDialog.
        waitUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing());
        return (AlertDialog) shown[0];
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's title and message, one after the other. */
    protected static String dialogText(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        // A missing title or message view reads as empty, so the result always contains the
        // newline between the two parts.
        return (title != null ? title.getText() : "") + "\n" + (message != null ? message.getText() : "");
    }

    /** Enters a PIN in the M-Pesa prompt on screen and sends it. */
    protected static void confirmStk() {
        AlertDialog prompt = waitForDialog();
        ((EditText) prompt.findViewById(R.id.et_stk_pin)).setText("0000");
        prompt.findViewById(R.id.btn_stk_send).performClick();
    }

    /** The edit fields of a dialog, in layout order. */
    protected static List<EditText> dialogFields(Dialog dialog) {
        List<EditText> fields = new ArrayList<>();
        // Walks the decor view depth first, adding each view before its children, which gives
        // layout order.
        collectFields(dialog.getWindow().getDecorView(), fields);
        return fields;
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** A row of a RecyclerView, laid out so that its holders exist. */
    protected static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Measuring and laying out at a fixed 1080 by 4000 px creates holders for the rows that
        // fit. A position outside that area has no holder, and reading its itemView then throws a
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int itemCount(Activity activity, int listId) {
        // Reads the adapter's count, so rows that have not been laid out are counted too.
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    protected static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Idling runs any work the click posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String waitForToast() {
        // The latest toast is not cleared between calls, so once any toast has been shown this
        // returns at once with the newest one, which may come from an earlier step.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    protected static String text(Dialog dialog, int viewId) {
        return text(dialog.getWindow().getDecorView(), viewId);
    }

    /** The text of a TextView, or of the field inside a TextInputLayout. */
    protected static String text(View root, int viewId) {
        View view = root.findViewById(viewId);
        assertNotNull(view);
        // A TextInputLayout keeps its text in its inner EditText, so the lookup moves to that
        // field; any other view must be a TextView or the cast fails.
        if (view instanceof TextInputLayout) view = ((TextInputLayout) view).getEditText();
        return ((TextView) view).getText().toString();
    }
}

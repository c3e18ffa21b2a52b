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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.data.DataManager;
import com.example.stub.LendingServer;
import com.example.util.ApiClient;
import com.example.util.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: a fresh stand-in server on 127.0.0.1 with ApiClient's base-URL setting pointing
 * at it, the app's singletons reset, and waits that run the main looper while answers arrive.
 */
public abstract class AppTestBase {
    protected Application app;
    protected LendingServer server;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> singleton : new Class<?>[]{SessionManager.class, DataManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new LendingServer(0, System.out);
        server.start();
        app.getSharedPreferences("api_client", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.baseUrl()).commit();
        ApiClient.init(app);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: answers arrive from ApiClient's threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real sign-in against the stand-in, stored as the app stores it. */
    protected void signIn(String identifier, String pin) throws Exception {
        SessionManager session = SessionManager.getInstance(app);
        JSONObject login = new JSONObject().put("identifier", identifier).put("pin", pin);
        ApiClient.post("/auth/login", login, false, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                session.saveSession(data.optString("token"), data.optString("role"), identifier, data.optJSONObject("profile"));
            }

            @Override
            public void onError(com.example.util.ApiError error) {
                throw new AssertionError(error.toString());
            }
        });
        waitUntil(session::isLoggedIn);
    }

    protected <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app, activityClass));
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Waits for the next screen the app starts and checks which one it is. */
    protected Intent expectStarted(Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected static AlertDialog waitForDialog() {
        Dialog[] shown = new Dialog[1];
        waitUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing());
        return (AlertDialog) shown[0];
    }

    /** The dialog's title and message, one after the other. */
    protected static String dialogText(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title != null ? title.getText() : "") + "\n" + (message != null ? message.getText() : "");
    }

    protected static String waitForToast() {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int viewId) {
        TextView view = activity.findViewById(viewId);
        assertNotNull(view);
        return view.getText().toString();
    }
}

/*
 * Checks that SupportActivity's call, e-mail and WhatsApp buttons start intents built from the
 * contacts in the server's config, once that config is saved in SessionManager.
 */
package com.example;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.example.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest extends AppTestBase {

    @Test
    public void callEmailAndWhatsAppUseTheConfiguredContacts() throws Exception {
        SessionManager.getInstance(app).saveConfig(new JSONObject(server.config.toString()));
        SupportActivity activity = launch(SupportActivity.class);
        click(activity, R.id.btn_support_call);
        Intent call = waitForStarted();
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+254 711 000 111", call.getData().toString());
        click(activity, R.id.btn_support_email);
        assertEquals("mailto:help@acme-lending.example", waitForStarted().getData().toString());
        click(activity, R.id.btn_support_whatsapp);
        // The wa.me link keeps only the phone's digits: +254 711 000 111 becomes 254711000111.
        assertEquals("https://wa.me/254711000111", waitForStarted().getData().toString());
    }
}

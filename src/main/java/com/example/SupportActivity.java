/*
 * Builds the help screen, where each of three buttons opens the device's dialer, mail app or a
 * wa.me link for the support contact kept by SessionManager. All three go through
 * openSupportChannel, so a device with no matching app gets a short message instead of a crash.
 */
package com.example;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.util.SessionManager;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Help screen: call, e-mail or WhatsApp support at the phone and e-mail from the app config.
 */
public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        SessionManager sessionManager = SessionManager.getInstance(this);
        // Read once when the screen is created and captured by the call and WhatsApp buttons,
        // while the e-mail address is read again on each tap.
        String phone = sessionManager.getSupportPhone();

        MaterialToolbar toolbar = findViewById(R.id.toolbar_support);
        // The toolbar's back arrow just closes this screen and returns to whichever screen opened
        // it.
        toolbar.setNavigationOnClickListener(v -> finish());

        findViewById(R.id.btn_support_call).setOnClickListener(v ->
                openSupportChannel(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))));
        findViewById(R.id.btn_support_email).setOnClickListener(v ->
                openSupportChannel(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sessionManager.getSupportEmail()))));
        // wa.me takes the number as digits only, so "+254 700 000 000" becomes "254700000000".
        findViewById(R.id.btn_support_whatsapp).setOnClickListener(v ->
                openSupportChannel(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + phone.replaceAll("[^0-9]", "")))));
    }

    private void openSupportChannel(Intent intent) {
        // startActivity throws when no installed app handles the intent. Catching every Exception
        // here also covers the e-mail and WhatsApp cases.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No app on this device can open that.", Toast.LENGTH_SHORT).show();
        }
    }
}

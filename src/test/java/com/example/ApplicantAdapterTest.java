/*
 * Checks that the applicant adapter, inside a real RecyclerView hosted by a launched
 * SupportActivity, shows each card's reference, status, suggested amount, guarantor and
 * registration-fee badge. It also checks that taps reach the right listener callback. Applicants
 * are built by reparsing server records from JSON, and the list is laid out by hand so view
 * holders exist. Taps are recorded in order for the final assertions.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.adapter.ApplicantAdapter;
import com.example.data.Applicant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicantAdapterTest extends AppTestBase {

    @Test
    public void cardsShowReferenceStatusAndFeeAndHandTapsToTheListener() throws Exception {
        List<Applicant> applicants = new ArrayList<>();
        // Only records 0 and 2 are taken, so adapter position 1 holds the server's third
        // applicant, APP-0013, which the position-1 assertions rely on.
        for (int index : Arrays.asList(0, 2)) {
            // Reparsing the record's string gives the adapter a new JSONObject instead of the
            // server's own instance.
            applicants.add(Applicant.fromJson(new JSONObject(server.applicants.get(index).toString())));
        }
        List<String> taps = new ArrayList<>();
        // A one-element array lets the anonymous listener store the applicant it was handed,
        // because captured locals must be effectively final.
        Applicant[] tapped = new Applicant[1];
        SupportActivity host = launch(SupportActivity.class);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new ApplicantAdapter(host, applicants, new ApplicantAdapter.OnApplicantActionListener() {
            @Override
            public void onItemClicked(Applicant applicant) {
                taps.add("card " + applicant.reference);
            }

            @Override
            public void onPayRegistrationFeeClicked(Applicant applicant) {
                taps.add("fee " + applicant.reference);
                tapped[0] = applicant;
            }
        }));
        host.setContentView(list);
        // RecyclerView binds holders only during layout, so a 1080 by 4000 frame is laid out to
        // make positions 0 and 1 both available.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        View paid = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("APP-0011", text(paid, R.id.tv_app_id));
        assertEquals("APPROVED", text(paid, R.id.tv_app_status));
        assertEquals("KSh 20,000", text(paid, R.id.tv_app_suggested_amount));
        assertEquals("Reg Fee: PAID (QFE1234567)", text(paid, R.id.tv_app_reg_fee_badge));
        // A paid fee hides the pay button, so only the unpaid card can reach
        // onPayRegistrationFeeClicked.
        assertEquals(View.GONE, paid.findViewById(R.id.btn_pay_reg_fee).getVisibility());

        View unpaid = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("PENDING HQ REVIEW", text(unpaid, R.id.tv_app_status));
        assertEquals("John Wambui (Spouse)", text(unpaid, R.id.tv_app_guarantor));
        // The fee button is clicked before the card, which fixes the expected order as fee then
        // card. assertSame then proves the callback received the list's own element.
        unpaid.findViewById(R.id.btn_pay_reg_fee).performClick();
        paid.performClick();
        assertEquals(Arrays.asList("fee APP-0013", "card APP-0011"), taps);
        assertSame(applicants.get(1), tapped[0]);
    }
}

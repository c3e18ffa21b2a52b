/*
 * Holds one applicant's personal, business, guarantor, KYC-file, registration-fee and review data.
 * It is Serializable, so it can be placed in an Intent or Bundle as an extra. The field
 * initialisers are the defaults for a plain new Applicant(). fromJson overwrites every field it
 * reads with a value from the JSON object, or with a fallback when the key is missing.
 */
package com.example.data;

import java.io.Serializable;

import org.json.JSONObject;

public class Applicant implements Serializable {
    public long id;
    public String reference = "";
    
    // Personal details
    public String fullName = "";
    public String phone = "";
    /**
     * Fields without an initialiser start as null in a plain new Applicant(). fromJson sets them
     * to "" when their key is missing.
     */
    public String email;
    public String nationalId;
    public String county;
    public String town;
    public String residence;
    
    // Business details
    public String occupation;
    public double monthlyIncome = 0.0;
    public String businessType = "";
    public String businessLocation = "";
    public double monthlyTurnover = 0.0;
    
    // Guarantor/Referee details
    public String guarantorName;
    public String guarantorPhone;
    public String guarantorRelation;
    public String guarantorId;
    public String guarantor2Name;
    public String guarantor2Phone;
    public String guarantor2Relation;
    
    // Documents / Digital KYC attachment IDs
    public int idFrontFileId;
    public int idBackFileId;
    public int selfieFileId;
    public int mpesaStatementFileId;
    public int businessDocFileId;
    
    // Registration Fee Info
    public String registrationFeeStatus = "PENDING";
    /**
     * 200.0 is also the fallback in fromJson, so both construction paths start with the same fee.
     */
    public double registrationFeeAmount = 200.0;
    public String registrationFeeRef;
    public String registrationFeePaidAt;
    
    // Onboarding tracking / admin review
    public double suggestedAmount = 0.0;
    public double approvedAmount = 0.0;
    public String agentNotes;
    public String status = "PENDING_APPROVAL";
    public String infoRequestNote;
    public String rejectionReason;
    public boolean activated;
    public String createdAt;
    public String reviewedAt;

    public Applicant() {}

    public static Applicant fromJson(JSONObject json) {
        // Null input returns null instead of an empty applicant, so callers must check the result.
        if (json == null) return null;
        Applicant a = new Applicant();
        a.id = json.optLong("id", 0);
        // The fallback reference uses the id read on the line above, so the order of these two
        // lines matters. For example, id 7 with no reference gives "EC-A7".
        a.reference = json.optString("reference", "EC-A" + a.id);
        
        a.fullName = json.optString("full_name", "");
        a.phone = json.optString("phone", "");
        a.email = json.optString("email", "");
        a.nationalId = json.optString("national_id", "");
        a.county = json.optString("county", "");
        a.town = json.optString("town", "");
        a.residence = json.optString("residence_address", "");
        
        a.occupation = json.optString("occupation", "");
        a.monthlyIncome = json.optDouble("monthly_income", 0.0);
        // If business_type is missing, the occupation value is used instead.
        a.businessType = json.optString("business_type", json.optString("occupation", ""));
        a.businessLocation = json.optString("business_location", "");
        a.monthlyTurnover = json.optDouble("monthly_turnover", 0.0);
        
        a.guarantorName = json.optString("guarantor_name", "");
        a.guarantorPhone = json.optString("guarantor_phone", "");
        a.guarantorRelation = json.optString("guarantor_relation", "");
        a.guarantorId = json.optString("guarantor_id", "");
        a.guarantor2Name = json.optString("guarantor2_name", "");
        a.guarantor2Phone = json.optString("guarantor2_phone", "");
        a.guarantor2Relation = json.optString("guarantor2_relation", "");
        
        a.registrationFeeStatus = json.optString("registration_fee_status", "PENDING");
        a.registrationFeeAmount = json.optDouble("registration_fee_amount", 200.0);
        a.registrationFeeRef = json.optString("registration_fee_ref", "");
        a.registrationFeePaidAt = json.optString("registration_fee_paid_at", "");
        
        // suggested_limit is used first, then suggested_loan_amount, then 0.0. If only
        // suggested_loan_amount is 5000, the result is 5000.0.
        a.suggestedAmount = json.optDouble("suggested_limit", json.optDouble("suggested_loan_amount", 0.0));
        a.approvedAmount = json.optDouble("approved_limit", 0.0);
        a.agentNotes = json.optString("agent_notes", "");
        a.status = json.optString("status", "PENDING_APPROVAL");
        a.infoRequestNote = json.optString("info_request_note", "");
        a.rejectionReason = json.optString("rejection_reason", "");
        a.activated = json.optBoolean("activated", false);
        a.createdAt = json.optString("created_at", "");
        a.reviewedAt = json.optString("reviewed_at", "");

        // Uploaded KYC files, under the names the onboarding form posts them with.
        JSONObject files = json.optJSONObject("files");
        // Without a "files" object, all five file IDs keep their default of 0.
        if (files != null) {
            a.idFrontFileId = files.optInt("id_front", 0);
            a.idBackFileId = files.optInt("id_back", 0);
            a.selfieFileId = files.optInt("selfie", 0);
            a.businessDocFileId = files.optInt("business_doc", 0);
            a.mpesaStatementFileId = files.optInt("mpesa_statement", 0);
        }
        
        return a;
    }
}

/*
 * Persists loan-application drafts as a single JSON array string in a private SharedPreferences
 * file, next to the id of the draft currently being edited. Every read or write loads the whole
 * array, decodes it into Draft objects, works on that list in memory and, for writes, stores the
 * whole array back, so nothing is cached between calls. The load-modify-store methods are
 * synchronized on the class so they cannot interleave; the active-id accessors are not. New drafts
 * are inserted at the front, which is what getLatestDraft relies on.
 */
package com.example.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DraftManager {
    /**
     * Every method here reads and writes through this file name and these two keys; data stored
     * under other names is not seen.
     */
    private static final String PREF_NAME = "evaluate_agent_drafts_store";
    private static final String KEY_DRAFTS_ARRAY = "all_drafts_json";
    private static final String KEY_ACTIVE_DRAFT_ID = "active_draft_id";

    /**
     * Mutable form state for one applicant; each public field round-trips through toJson and
     * fromJson under a key spelled like the field.
     */
    public static class Draft implements Serializable {
        public String draftId;
        public String fullName;
        public String phone;
        public String email;
        public String nationalId;
        public String county;
        public String businessType;
        public String businessLocation;
        public String monthlyTurnover;
        public String guarantorName;
        public String guarantorPhone;
        public String guarantorRelation;
        public String guarantor2Name;
        public String guarantor2Phone;
        public String guarantor2Relation;
        public String suggestedLimit;
        public String agentNotes;

        // Local file paths
        public String idFrontPath;
        public String idBackPath;
        public String selfiePath;

        // Uploaded file IDs (-1 when not uploaded)
        public int idFrontFileId = -1;
        public int idBackFileId = -1;
        public int selfieFileId = -1;
        public int businessDocFileId = -1;
        public int supportiveDocFileId = -1;

        public String savedAt;

        /**
         * A fresh draft gets a random UUID, a display timestamp in the default locale, and the
         * same defaults for county, limit and guarantor relation that fromJson falls back on.
         */
        public Draft() {
            this.draftId = UUID.randomUUID().toString();
            this.savedAt = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date());
            this.county = "Nairobi";
            this.businessType = "";
            this.businessLocation = "";
            this.monthlyTurnover = "";
            this.suggestedLimit = "15000";
            this.guarantorRelation = "Spouse";
        }

        /**
         * On Android's org.json, putting a null value removes the key, so a null field is simply
         * absent and fromJson later substitutes its default.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("draftId", draftId);
                obj.put("fullName", fullName);
                obj.put("phone", phone);
                obj.put("email", email);
                obj.put("nationalId", nationalId);
                obj.put("county", county);
                obj.put("businessType", businessType);
                obj.put("businessLocation", businessLocation);
                obj.put("monthlyTurnover", monthlyTurnover);
                obj.put("guarantorName", guarantorName);
                obj.put("guarantorPhone", guarantorPhone);
                obj.put("guarantorRelation", guarantorRelation);
                obj.put("guarantor2Name", guarantor2Name);
                obj.put("guarantor2Phone", guarantor2Phone);
                obj.put("guarantor2Relation", guarantor2Relation);
                obj.put("suggestedLimit", suggestedLimit);
                obj.put("agentNotes", agentNotes);

                obj.put("idFrontPath", idFrontPath);
                obj.put("idBackPath", idBackPath);
                obj.put("selfiePath", selfiePath);

                obj.put("idFrontFileId", idFrontFileId);
                obj.put("idBackFileId", idBackFileId);
                obj.put("selfieFileId", selfieFileId);
                obj.put("businessDocFileId", businessDocFileId);
                obj.put("supportiveDocFileId", supportiveDocFileId);

                obj.put("savedAt", savedAt);
            } catch (Exception e) {
                // Ignore serialization error
            }
            // If a put throws, the partly filled object is returned as it stands.
            return obj;
        }

        /**
         * Missing keys fall back to empty strings or the constructor defaults, so a null name
         * becomes empty after one round trip. An entry without draftId gets a new UUID on every
         * load, so its id never repeats between loads.
         */
        public static Draft fromJson(JSONObject obj) {
            if (obj == null) return null;
            Draft d = new Draft();
            d.draftId = obj.optString("draftId", UUID.randomUUID().toString());
            d.fullName = obj.optString("fullName", "");
            d.phone = obj.optString("phone", "");
            d.email = obj.optString("email", "");
            d.nationalId = obj.optString("nationalId", "");
            d.county = obj.optString("county", "Nairobi");
            d.businessType = obj.optString("businessType", "");
            d.businessLocation = obj.optString("businessLocation", "");
            d.monthlyTurnover = obj.optString("monthlyTurnover", "");
            d.guarantorName = obj.optString("guarantorName", "");
            d.guarantorPhone = obj.optString("guarantorPhone", "");
            d.guarantorRelation = obj.optString("guarantorRelation", "Spouse");
            d.guarantor2Name = obj.optString("guarantor2Name", "");
            d.guarantor2Phone = obj.optString("guarantor2Phone", "");
            d.guarantor2Relation = obj.optString("guarantor2Relation", "");
            d.suggestedLimit = obj.optString("suggestedLimit", "15000");
            d.agentNotes = obj.optString("agentNotes", "");

            // Unlike the text fields, image paths keep null as their fallback.
            d.idFrontPath = obj.optString("idFrontPath", null);
            d.idBackPath = obj.optString("idBackPath", null);
            d.selfiePath = obj.optString("selfiePath", null);

            // -1 is the not-uploaded marker, matching the field initialisers.
            d.idFrontFileId = obj.optInt("idFrontFileId", -1);
            d.idBackFileId = obj.optInt("idBackFileId", -1);
            d.selfieFileId = obj.optInt("selfieFileId", -1);
            d.businessDocFileId = obj.optInt("businessDocFileId", -1);
            d.supportiveDocFileId = obj.optInt("supportiveDocFileId", -1);

            // A missing savedAt overrides the constructor's timestamp with an empty string.
            d.savedAt = obj.optString("savedAt", "");
            return d;
        }
    }

    /**
     * Stamps savedAt, then replaces the stored draft with the same id in place, or inserts this
     * one at index 0 if none matches; the whole list is rewritten and this draft becomes active.
     * Example: with [A, B] stored, saving new C gives [C, A, B]; saving B again keeps [C, A, B]
     * with B's new contents.
     */
    public static synchronized void saveDraft(Context context, Draft draft) {
        if (context == null || draft == null) return;
        draft.savedAt = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date());
        
        List<Draft> allDrafts = getAllDrafts(context);
        boolean updated = false;
        for (int i = 0; i < allDrafts.size(); i++) {
            if (allDrafts.get(i).draftId.equals(draft.draftId)) {
                allDrafts.set(i, draft);
                updated = true;
                break;
            }
        }
        if (!updated) {
            allDrafts.add(0, draft);
        }
        saveDraftsList(context, allDrafts);
        setActiveDraftId(context, draft.draftId);
    }

    /**
     * Returns an empty list for a null context, nothing stored, or an unparsable string. Array
     * elements that are not objects are skipped, because optJSONObject yields null and fromJson
     * passes it through.
     */
    public static synchronized List<Draft> getAllDrafts(Context context) {
        List<Draft> list = new ArrayList<>();
        if (context == null) return list;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_DRAFTS_ARRAY, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                Draft d = Draft.fromJson(arr.optJSONObject(i));
                if (d != null) list.add(d);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Linear search over a fresh load; the result is decoded from storage, so edits to it persist
     * only through saveDraft.
     */
    public static synchronized Draft getDraft(Context context, String draftId) {
        if (context == null || draftId == null) return null;
        for (Draft d : getAllDrafts(context)) {
            if (draftId.equals(d.draftId)) return d;
        }
        return null;
    }

    /**
     * Index 0 is the most recently created draft: saveDraft puts new drafts first but updates
     * existing ones where they are.
     */
    public static synchronized Draft getLatestDraft(Context context) {
        List<Draft> list = getAllDrafts(context);
        if (list.isEmpty()) return null;
        return list.get(0);
    }

    /**
     * Removes at most the first entry with this id. The list is rewritten even when nothing
     * matched, and the active id is cleared only if it named this draft.
     */
    public static synchronized void deleteDraft(Context context, String draftId) {
        if (context == null || draftId == null) return;
        List<Draft> list = getAllDrafts(context);
        for (int i = 0; i < list.size(); i++) {
            if (draftId.equals(list.get(i).draftId)) {
                list.remove(i);
                break;
            }
        }
        saveDraftsList(context, list);
        if (draftId.equals(getActiveDraftId(context))) {
            setActiveDraftId(context, null);
        }
    }

    public static synchronized int getDraftCount(Context context) {
        return getAllDrafts(context).size();
    }

    /**
     * Clearing the whole file also drops the active draft id.
     */
    public static synchronized void clearAllDrafts(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Editor.putString with a null value removes the key, so passing null makes getActiveDraftId
     * return null.
     */
    public static void setActiveDraftId(Context context, String id) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_ACTIVE_DRAFT_ID, id).apply();
    }

    public static String getActiveDraftId(Context context) {
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ACTIVE_DRAFT_ID, null);
    }

    /**
     * Both callers check context for null first. apply updates the in-memory preferences at once
     * and writes to disk asynchronously, so the next getAllDrafts already sees this list.
     */
    private static void saveDraftsList(Context context, List<Draft> drafts) {
        JSONArray arr = new JSONArray();
        for (Draft d : drafts) {
            arr.put(d.toJson());
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_DRAFTS_ARRAY, arr.toString()).apply();
    }
}

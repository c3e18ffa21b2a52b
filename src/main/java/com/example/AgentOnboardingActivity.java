/*
 * Android screen where an agent fills in a customer application, attaches KYC photos and
 * documents, and submits it to the server. Each capture or file pick is uploaded right away, and
 * the file id the server returns is kept in a field; submission sends those ids with the form
 * fields as one JSON payload. The screen runs in one of three modes, chosen in onCreate from the
 * launching intent: resubmitting an existing applicant, resuming a DraftManager draft, or starting
 * fresh from the autosaved SharedPreferences draft. After a successful submission a dialog offers
 * to collect the registration fee through MpesaStkDialog, and every path out of that flow finishes
 * the activity.
 */
package com.example;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.data.Applicant;
import com.example.util.ApiClient;
import com.example.util.ApiError;
import com.example.util.DraftManager;
import com.example.util.ImageCompressionHelper;
import com.example.util.MpesaStkDialog;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Form state sits in fields rather than locals because several asynchronous callbacks share it:
 * upload callbacks write file ids, and the submit and draft methods read them later.
 */
public class AgentOnboardingActivity extends AppCompatActivity {

    /**
     * Inputs are bound in initViews. The business, turnover and second-guarantor fields are
     * null-checked everywhere, so the layout may leave them out; the others are dereferenced
     * directly and must exist in the layout.
     */
    private EditText etName, etPhone, etEmail, etNationalId, etCounty;
    private EditText etBusinessType, etBusinessLocation, etMonthlyTurnover;
    private EditText etGuarantorName, etGuarantorPhone, etGuarantorRelation;
    private EditText etGuarantor2Name, etGuarantor2Phone, etGuarantor2Relation;
    private EditText etSuggestedLimit, etAgentNotes;
    
    /**
     * The two supportive-document status views are null-checked before every use, while the three
     * ID status views are assumed to exist.
     */
    private TextView tvIdFrontStatus, tvIdBackStatus, tvSelfieStatus, tvBusinessDocStatus, tvSupportiveDocStatus;
    private MaterialButton btnSubmit, btnSaveDraft;
    
    /**
     * Local image URIs from the camera. They are written only into explicit drafts and restored
     * from them; submission uses the file ids below instead.
     */
    private String idFrontUri = null;
    private String idBackUri = null;
    private String selfieUri = null;
    
    /**
     * -1 means nothing has been uploaded for that slot. Submission treats any value <= 0 as
     * missing, and a successful upload whose response lacks "file_id" also stores -1 through
     * optInt's default, so such an upload still counts as missing.
     */
    private int idFrontFileId = -1;
    private int idBackFileId = -1;
    private int selfieFileId = -1;
    private int businessDocFileId = -1;
    private int supportiveDocFileId = -1;
    /**
     * The GetContent contract hands back only a Uri, so the document kind is stored here before
     * the picker launches and read again in its callback.
     */
    private String pendingPickerKind = "business_doc";
    
    /**
     * Created once per activity instance and reused on every retry of the new-application POST, so
     * a second tap after an error sends the same key as the first attempt. The resubmit path does
     * not send it.
     */
    private String idempotencyKey = UUID.randomUUID().toString();
    /**
     * When non-null this switches the whole screen into resubmit mode: a different toolbar title,
     * no required-photo checks, the resubmit endpoint, and no autosave in onPause.
     */
    private Applicant resubmitApplicant = null;
    /**
     * Id of the DraftManager draft being edited. It is set when resuming a draft or after an
     * explicit save, and that draft is deleted after a successful new submission.
     */
    private String currentDraftId = null;
    /**
     * Set only after a successful new submission, so the onPause caused by finish() does not write
     * the just-submitted form back into the autosave slot that was cleared.
     */
    private boolean submitted = false;
    /**
     * Name of the SharedPreferences file that holds a single autosaved form. Each save overwrites
     * it.
     */
    private static final String PREF_DRAFT = "evaluate_agent_draft";

    /**
     * Registered in a field initializer, so registration happens while the activity is
     * constructed, before it reaches STARTED, as the Activity Result API requires. The callback
     * chooses the upload kind from the doc type extra that KycCameraActivity returns.
     */
    private final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled capture, or one without a result intent, is ignored, so the
                    // previous status text and file id stay as they were.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        // A doc type that matches none of the branches below triggers no upload
                        // and no status change.
                        String docType = data.getStringExtra(KycCameraActivity.EXTRA_DOC_TYPE);
                        String imageUri = data.getStringExtra(KycCameraActivity.EXTRA_IMAGE_URI);
                        
                        // The in-progress text is set before the upload starts; uploadKycFile's
                        // callbacks later replace it with either the success or the retry text.
                        if ("id_front".equals(docType)) {
                            idFrontUri = imageUri;
                            tvIdFrontStatus.setText("Uploading ID front...");
                            tvIdFrontStatus.setTextColor(0xFFB45309); // Amber
                            uploadKycFile(imageUri, "id_front");
                        } else if ("id_back".equals(docType)) {
                            idBackUri = imageUri;
                            tvIdBackStatus.setText("Uploading ID back...");
                            tvIdBackStatus.setTextColor(0xFFB45309);
                            uploadKycFile(imageUri, "id_back");
                        } else if ("selfie".equals(docType)
                                || "selfie_with_id".equals(docType)) {
                            // Both camera types, "selfie" and "selfie_with_id", are uploaded under
                            // the single kind "selfie", which is the key uploadKycFile and the
                            // files payload expect.
                            selfieUri = imageUri;
                            tvSelfieStatus.setText("Uploading selfie with ID...");
                            tvSelfieStatus.setTextColor(0xFFB45309);
                            uploadKycFile(imageUri, "selfie");
                        } else if ("business_doc".equals(docType)) {
                            if (tvBusinessDocStatus != null) {
                                tvBusinessDocStatus.setText("Uploading business/shop photo...");
                                tvBusinessDocStatus.setTextColor(0xFFB45309);
                            }
                            uploadKycFile(imageUri, "business_doc");
                        } else if ("mpesa_statement".equals(docType)) {
                            // The supportive-document camera capture is uploaded as kind
                            // "mpesa_statement", the same kind the file picker path uses, so both
                            // write supportiveDocFileId.
                            if (tvSupportiveDocStatus != null) {
                                tvSupportiveDocStatus.setText("Uploading supportive document...");
                                tvSupportiveDocStatus.setTextColor(0xFFB45309);
                            }
                            uploadKycFile(imageUri, "mpesa_statement");
                        }
                    }
                }
            });

    /**
     * GetContent returns null when the user backs out of the picker without choosing a file.
     */
    private final ActivityResultLauncher<String> documentPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // With no Uri, nothing is uploaded and the status text is left unchanged.
                    if (uri != null) {
                        uploadPickedDocumentUri(uri, pendingPickerKind);
                    }
                }
            });

    /**
     * The order of steps matters here: intent extras are read before initViews because the toolbar
     * title depends on resubmitApplicant, and the form is filled only after initViews has bound
     * the EditTexts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_onboarding);

        // Called before initViews wires any button that can trigger an ApiClient request.
        ApiClient.init(this);

        // If both extras are present, the resubmit applicant wins and the draft id is ignored.
        if (getIntent().hasExtra("RESUBMIT_APPLICANT")) {
            resubmitApplicant = (Applicant) getIntent().getSerializableExtra("RESUBMIT_APPLICANT");
        } else if (getIntent().hasExtra("RESUME_DRAFT_ID")) {
            currentDraftId = getIntent().getStringExtra("RESUME_DRAFT_ID");
        }

        // Must run before the fill step below, since prefill and both draft loaders write straight
        // into the views bound here.
        initViews();

        // Exactly one source fills the form. A resumed draft that DraftManager cannot find leaves
        // the form empty; the code does not fall back to the local autosave.
        if (resubmitApplicant != null) {
            prefillResubmitData(resubmitApplicant);
        } else if (currentDraftId != null) {
            loadResumedDraft(currentDraftId);
        } else {
            // Load draft if exists (auto-recovery from local storage)
            loadLocalDraft();
        }
    }

    /**
     * onPause also fires when the camera or picker activity opens, so typed text is autosaved
     * before each capture. The autosave also runs while a DraftManager draft is being resumed,
     * which overwrites the local slot with that draft's text.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Auto-save local draft when leaving the screen (if not resubmitting or submitted)
        if (resubmitApplicant == null && !submitted) {
            saveLocalDraft();
        }
    }

    /**
     * The three ID buttons always open the camera. The business and supportive buttons first ask
     * whether to use the camera or a file, and they are wired only if the layout contains them.
     */
    private void initViews() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar_agent_onboard);
        toolbar.setNavigationOnClickListener(v -> finish());

        if (resubmitApplicant != null) {
            toolbar.setTitle("Update & Resubmit Applicant");
        }

        // Applicant details
        etName = findViewById(R.id.et_onboard_name);
        etPhone = findViewById(R.id.et_onboard_phone);
        etEmail = findViewById(R.id.et_onboard_email);
        etNationalId = findViewById(R.id.et_onboard_national_id);
        etCounty = findViewById(R.id.et_onboard_county);

        // Business & work info
        etBusinessType = findViewById(R.id.et_onboard_business_type);
        etBusinessLocation = findViewById(R.id.et_onboard_business_location);
        etMonthlyTurnover = findViewById(R.id.et_onboard_monthly_turnover);

        // Guarantor details
        etGuarantorName = findViewById(R.id.et_guarantor_name);
        etGuarantorPhone = findViewById(R.id.et_guarantor_phone);
        etGuarantorRelation = findViewById(R.id.et_guarantor_relation);
        etGuarantor2Name = findViewById(R.id.et_guarantor2_name);
        etGuarantor2Phone = findViewById(R.id.et_guarantor2_phone);
        etGuarantor2Relation = findViewById(R.id.et_guarantor2_relation);

        // Limits
        etSuggestedLimit = findViewById(R.id.et_suggested_limit);
        etAgentNotes = findViewById(R.id.et_agent_notes);

        // KYC statuses
        tvIdFrontStatus = findViewById(R.id.tv_id_front_status);
        tvIdBackStatus = findViewById(R.id.tv_id_back_status);
        tvSelfieStatus = findViewById(R.id.tv_selfie_status);
        tvBusinessDocStatus = findViewById(R.id.tv_business_doc_status);
        tvSupportiveDocStatus = findViewById(R.id.tv_supportive_doc_status);

        // Camera & picker buttons
        findViewById(R.id.btn_capture_id_front).setOnClickListener(v -> launchKycCamera(
                "id_front",
                "National ID (Front)",
                "Align the front of the National ID inside the frame."));

        // cameraLauncher's callback acts only on the doc type strings it lists, so any new type
        // passed here also needs a branch there and in uploadKycFile.
        findViewById(R.id.btn_capture_id_back).setOnClickListener(v -> launchKycCamera(
                "id_back",
                "National ID (Back)",
                "Ensure barcode, serial number, and text are crisp."));

        findViewById(R.id.btn_capture_selfie).setOnClickListener(v -> launchKycCamera(
                "selfie",
                "Live Photo Holding ID",
                "Take a clear portrait holding ID next to face."));

        // The kind strings "business_doc" and "mpesa_statement" become both the upload kind and
        // the keys in the submitted files object.
        View btnBusinessDoc = findViewById(R.id.btn_capture_business_doc);
        if (btnBusinessDoc != null) {
            btnBusinessDoc.setOnClickListener(v -> promptSupportiveDocSource(
                    "business_doc",
                    "Business Photo / County Permit",
                    "Snap a live photo of the customer's shop/stock or upload their business permit."));
        }

        View btnSupportiveDoc = findViewById(R.id.btn_upload_supportive_doc);
        if (btnSupportiveDoc != null) {
            btnSupportiveDoc.setOnClickListener(v -> promptSupportiveDocSource(
                    "mpesa_statement",
                    "M-Pesa / Bank Statement",
                    "Upload a PDF or photo of the customer's M-Pesa statement, bank statement, or supportive record."));
        }

        // Buttons
        btnSubmit = findViewById(R.id.btn_submit_applicant);
        // Validation happens inside submitApplication, so this tap is ignored only after the
        // button has been disabled during a request.
        btnSubmit.setOnClickListener(v -> submitApplication());

        btnSaveDraft = findViewById(R.id.btn_save_onboard_draft);
        if (btnSaveDraft != null) {
            btnSaveDraft.setOnClickListener(v -> performExplicitSaveDraft());
        }
    }

    /**
     * Offers two choices for one document kind. Index 0 opens the camera with the same title and
     * subtitle, and any other index opens the file picker.
     */
    private void promptSupportiveDocSource(String kind, String title, String subtitle) {
        String[] options = new String[]{
                "Take Photo with Camera",
                "Select PDF or Photo from Device"
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        launchKycCamera(kind, title, subtitle);
                    } else {
                        // Must be set before launch because the picker callback cannot receive the
                        // kind any other way.
                        pendingPickerKind = kind;
                        documentPickerLauncher.launch("*/*");
                    }
                })
                .show();
    }

    /**
     * Turns a picked Uri into bytes, a MIME type and a file name, then uploads it. Images are
     * recompressed to JPEG and any other type is copied byte for byte. The status view changes
     * only once the bytes are ready, so a read failure leaves the earlier status in place.
     */
    private void uploadPickedDocumentUri(Uri uri, String kind) {
        try {
            String mimeType = getContentResolver().getType(uri);
            // With no MIME type reported, the content is treated as PDF and is read raw under a
            // .pdf name.
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = "application/pdf";
            }

            String fileName;
            byte[] fileBytes;
            String ext;

            // The extension is a first guess that the image branch overrides. For example,
            // "image/png" first gets ".jpg", is then recompressed, and is sent as "image/jpeg".
            if (mimeType.contains("pdf")) {
                ext = ".pdf";
            } else {
                ext = ".jpg";
            }

            // ImageCompressionHelper receives the Uri as a string, the same form the camera path
            // passes to it.
            if (mimeType.startsWith("image/")) {
                fileBytes = ImageCompressionHelper.compressImageToBytes(this, uri.toString());
                mimeType = "image/jpeg";
                ext = ".jpg";
            } else {
                // Non-image content is read fully into memory in 8 KB chunks before the upload
                // begins.
                InputStream is = getContentResolver().openInputStream(uri);
                if (is == null) {
                    Toast.makeText(this, "Unable to read selected document.", Toast.LENGTH_SHORT).show();
                    return;
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = is.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                is.close();
                fileBytes = buffer.toByteArray();
            }

            // Catches both a failed image compression (null) and a zero-length stream, before any
            // status text changes.
            if (fileBytes == null || fileBytes.length == 0) {
                Toast.makeText(this, "Selected file is empty.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the two supportive kinds have a status view, so any other kind uploads without
            // visible progress.
            if ("business_doc".equals(kind) && tvBusinessDocStatus != null) {
                tvBusinessDocStatus.setText("Uploading business document...");
                tvBusinessDocStatus.setTextColor(0xFFB45309);
            } else if ("mpesa_statement".equals(kind) && tvSupportiveDocStatus != null) {
                tvSupportiveDocStatus.setText("Uploading statement/document...");
                tvSupportiveDocStatus.setTextColor(0xFFB45309);
            }

            // The name is the kind, an underscore, the current epoch milliseconds and the
            // extension, which gives each pick a distinct name.
            fileName = kind + "_" + System.currentTimeMillis() + ext;
            ApiClient.uploadFileMultipart("/agent/uploads", fileBytes, mimeType, fileName, kind, true, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject data, String message) {
                    // A response without "file_id" stores -1, which submitApplication treats as
                    // not uploaded.
                    int fileId = data.optInt("file_id", -1);
                    // The success handler updates only the two supportive kinds; the result of any
                    // other kind is dropped.
                    if ("business_doc".equals(kind)) {
                        businessDocFileId = fileId;
                        if (tvBusinessDocStatus != null) {
                            tvBusinessDocStatus.setText("Business document uploaded (#" + fileId + ")");
                            tvBusinessDocStatus.setTextColor(0xFF15803D);
                        }
                    } else if ("mpesa_statement".equals(kind)) {
                        supportiveDocFileId = fileId;
                        if (tvSupportiveDocStatus != null) {
                            tvSupportiveDocStatus.setText("Statement / document uploaded (#" + fileId + ")");
                            tvSupportiveDocStatus.setTextColor(0xFF15803D);
                        }
                    }
                }

                @Override
                public void onError(ApiError error) {
                    // On failure the stored file id is not reset, so an id from an earlier
                    // successful upload of the same kind is still sent with the submission.
                    Toast.makeText(AgentOnboardingActivity.this, "Upload failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    if ("business_doc".equals(kind) && tvBusinessDocStatus != null) {
                        tvBusinessDocStatus.setText("Upload failed. Tap to retry.");
                        tvBusinessDocStatus.setTextColor(0xFFDC2626);
                    } else if ("mpesa_statement".equals(kind) && tvSupportiveDocStatus != null) {
                        tvSupportiveDocStatus.setText("Upload failed. Tap to retry.");
                        tvSupportiveDocStatus.setTextColor(0xFFDC2626);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from the content resolver or the stream read ends here with a toast,
            // before the upload starts.
            Toast.makeText(this, "Could not read file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The doc type, title and subtitle travel to KycCameraActivity as extras; the result comes
     * back through cameraLauncher.
     */
    private void launchKycCamera(String docType, String title, String sub) {
        Intent intent = new Intent(this, KycCameraActivity.class);
        intent.putExtra(KycCameraActivity.EXTRA_DOC_TYPE, docType);
        intent.putExtra(KycCameraActivity.EXTRA_PROMPT_TITLE, title);
        intent.putExtra(KycCameraActivity.EXTRA_PROMPT_SUB, sub);
        cameraLauncher.launch(intent);
    }

    /**
     * Compresses the captured image and uploads it. On success it records the returned file id in
     * the field for that kind and updates the matching status view.
     */
    private void uploadKycFile(String imageUri, String kind) {
        // Compress image before upload
        byte[] compressedBytes = ImageCompressionHelper.compressImageToBytes(this, imageUri);
        // On a compression failure the caller's "Uploading..." text stays on screen, because only
        // the upload callbacks replace it.
        if (compressedBytes == null) {
            Toast.makeText(this, "Failed to compress photo. Please retry.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The kind is sent with the image and also selects which file id field and which status
        // view the callbacks update.
        ApiClient.uploadImageMultipart("/agent/uploads", compressedBytes, kind, true, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                // A missing "file_id" yields -1 here too, so the success text can show even though
                // submission will still ask for this photo.
                int fileId = data.optInt("file_id", -1);
                if ("id_front".equals(kind)) {
                    idFrontFileId = fileId;
                    tvIdFrontStatus.setText("Front ID photo verified & uploaded");
                    tvIdFrontStatus.setTextColor(0xFF15803D);
                } else if ("id_back".equals(kind)) {
                    idBackFileId = fileId;
                    tvIdBackStatus.setText("Back ID photo verified & uploaded");
                    tvIdBackStatus.setTextColor(0xFF15803D);
                } else if ("selfie".equals(kind)) {
                    selfieFileId = fileId;
                    tvSelfieStatus.setText("Live applicant selfie holding ID uploaded");
                    tvSelfieStatus.setTextColor(0xFF15803D);
                } else if ("business_doc".equals(kind)) {
                    businessDocFileId = fileId;
                    if (tvBusinessDocStatus != null) {
                        tvBusinessDocStatus.setText("Business photo verified & uploaded");
                        tvBusinessDocStatus.setTextColor(0xFF15803D);
                    }
                } else if ("mpesa_statement".equals(kind)) {
                    supportiveDocFileId = fileId;
                    if (tvSupportiveDocStatus != null) {
                        tvSupportiveDocStatus.setText("Supportive document photo uploaded");
                        tvSupportiveDocStatus.setTextColor(0xFF15803D);
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                // Failure changes only the status text; a previously stored id for this kind stays
                // in place and will still be submitted.
                Toast.makeText(AgentOnboardingActivity.this, "Upload failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
                if ("id_front".equals(kind)) {
                    tvIdFrontStatus.setText("Upload failed. Tap to retry.");
                    tvIdFrontStatus.setTextColor(0xFFDC2626);
                } else if ("id_back".equals(kind)) {
                    tvIdBackStatus.setText("Upload failed. Tap to retry.");
                    tvIdBackStatus.setTextColor(0xFFDC2626);
                } else if ("selfie".equals(kind)) {
                    tvSelfieStatus.setText("Upload failed. Tap to retry.");
                    tvSelfieStatus.setTextColor(0xFFDC2626);
                } else if ("business_doc".equals(kind) && tvBusinessDocStatus != null) {
                    tvBusinessDocStatus.setText("Upload failed. Tap to retry.");
                    tvBusinessDocStatus.setTextColor(0xFFDC2626);
                } else if ("mpesa_statement".equals(kind) && tvSupportiveDocStatus != null) {
                    tvSupportiveDocStatus.setText("Upload failed. Tap to retry.");
                    tvSupportiveDocStatus.setTextColor(0xFFDC2626);
                }
            }
        });
    }

    /**
     * Validates in a fixed order and stops at the first failure, showing an error on that field.
     * It then builds the JSON payload and posts it either as a resubmission or as a new
     * application.
     */
    private void submitApplication() {
        // Collect all fields
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String nationalId = etNationalId.getText().toString().trim();
        String county = etCounty.getText().toString().trim();

        // A field missing from the layout is treated as an empty string, so it passes validation
        // and is sent empty.
        String businessType = etBusinessType != null ? etBusinessType.getText().toString().trim() : "";
        String businessLocation = etBusinessLocation != null ? etBusinessLocation.getText().toString().trim() : "";
        String turnoverStr = etMonthlyTurnover != null ? etMonthlyTurnover.getText().toString().trim() : "";

        String guarantorName = etGuarantorName.getText().toString().trim();
        String guarantorPhone = etGuarantorPhone.getText().toString().trim();
        String guarantorRel = etGuarantorRelation.getText().toString().trim();

        // Second guarantor
        String g2Name = etGuarantor2Name != null ? etGuarantor2Name.getText().toString().trim() : "";
        String g2Phone = etGuarantor2Phone != null ? etGuarantor2Phone.getText().toString().trim() : "";
        String g2Rel = etGuarantor2Relation != null ? etGuarantor2Relation.getText().toString().trim() : "";

        String limitStr = etSuggestedLimit.getText().toString().trim();
        String notes = etAgentNotes.getText().toString().trim();

        // Validation checks
        if (name.isEmpty()) { etName.setError("Customer legal full name is required"); return; }
        // Only the length is checked. For example "0712345" (7 characters) fails, while any 9
        // characters, digits or not, pass.
        if (phone.length() < 9) { etPhone.setError("Customer mobile number is required"); return; }
        // The email check is only that the value is non-empty and contains "@".
        if (email.isEmpty() || !email.contains("@")) { etEmail.setError("Valid email is required (activation code is emailed to customer)"); return; }
        if (nationalId.length() < 6) { etNationalId.setError("National ID is required"); return; }
        if (guarantorName.isEmpty()) { etGuarantorName.setError("1st Guarantor name is required"); return; }
        if (guarantorPhone.length() < 9) { etGuarantorPhone.setError("1st Guarantor mobile number is required"); return; }
        // This is exact string equality after trimming, so the same number written in two formats
        // counts as different.
        if (guarantorPhone.equals(phone)) { etGuarantorPhone.setError("Guarantor phone must differ from customer phone"); return; }

        // Second guarantor is optional; a given phone must be valid and distinct
        if (!g2Phone.isEmpty()) {
            // These checks run only when a second phone is entered. A second guarantor name
            // without a phone passes validation and is still sent below.
            if (g2Phone.length() < 9) { etGuarantor2Phone.setError("Enter a valid phone number"); return; }
            if (g2Phone.equals(phone) || g2Phone.equals(guarantorPhone)) {
                etGuarantor2Phone.setError("2nd Guarantor must have a distinct phone number"); return;
            }
        }

        // Resubmissions skip the three required-photo checks, and the files object then carries
        // only ids that are positive in this session.
        if (resubmitApplicant == null) {
            if (idFrontFileId <= 0) { Toast.makeText(this, "Please capture and upload Front ID photo", Toast.LENGTH_SHORT).show(); return; }
            if (idBackFileId <= 0) { Toast.makeText(this, "Please capture and upload Back ID photo", Toast.LENGTH_SHORT).show(); return; }
            if (selfieFileId <= 0) { Toast.makeText(this, "Please capture and upload live Portrait holding ID", Toast.LENGTH_SHORT).show(); return; }
        }

        // Parse financial fields
        double suggestedAmt = 15000;
        // A blank or unparsable limit falls back to 15000. For example "12,000" throws
        // NumberFormatException and becomes 15000.
        try { if (!limitStr.isEmpty()) suggestedAmt = Double.parseDouble(limitStr); } catch (Exception ignored) {}

        double monthlyTurnover = 0;
        // Turnover falls back to 0 in the same way, and that value fills both the turnover and the
        // income keys below.
        try { if (!turnoverStr.isEmpty()) monthlyTurnover = Double.parseDouble(turnoverStr); } catch (Exception ignored) {}

        // Disabled while the request is in flight to block double submission; both callbacks of
        // either endpoint enable it again.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Submitting to Evaluate HQ...");

        JSONObject payload = new JSONObject();
        try {
            // Applicant personal
            payload.put("full_name", name);
            payload.put("phone", phone);
            payload.put("email", email);
            payload.put("national_id", nationalId);
            // A blank county is sent as "Nairobi", but residence_address receives the raw value,
            // which may be empty.
            payload.put("county", county.isEmpty() ? "Nairobi" : county);
            payload.put("residence_address", county);
            // The occupation key reuses the business type text.
            payload.put("occupation", businessType);

            // Business & work info
            payload.put("business_type", businessType);
            payload.put("business_location", businessLocation);
            payload.put("monthly_turnover", monthlyTurnover);
            payload.put("monthly_income", monthlyTurnover);

            // Guarantor 1 (required)
            payload.put("guarantor_name", guarantorName);
            payload.put("guarantor_phone", guarantorPhone);
            // A blank relation for the first guarantor is sent as "Family".
            payload.put("guarantor_relation", guarantorRel.isEmpty() ? "Family" : guarantorRel);

            // Guarantor 2 (optional — only set if filled)
            if (!g2Name.isEmpty() || !g2Phone.isEmpty()) {
                // The second-guarantor block is added when either the name or the phone is filled,
                // and a blank relation becomes "Emergency".
                payload.put("guarantor2_name", g2Name);
                payload.put("guarantor2_phone", g2Phone);
                payload.put("guarantor2_relation", g2Rel.isEmpty() ? "Emergency" : g2Rel);
            }

            payload.put("suggested_loan_amount", suggestedAmt);
            payload.put("agent_notes", notes);

            JSONObject files = new JSONObject();
            // Only positive ids are included. For example, with only the front ID and selfie
            // uploaded, files holds just those two keys.
            if (idFrontFileId > 0) files.put("id_front", idFrontFileId);
            if (idBackFileId > 0) files.put("id_back", idBackFileId);
            if (selfieFileId > 0) files.put("selfie", selfieFileId);
            if (businessDocFileId > 0) files.put("business_doc", businessDocFileId);
            if (supportiveDocFileId > 0) files.put("mpesa_statement", supportiveDocFileId);
            payload.put("files", files);
        } catch (Exception ignored) {}

        if (resubmitApplicant != null) {
            // The resubmission goes to the applicant's own path without an idempotency key. On
            // success, a missing id or reference in the response falls back to the applicant's
            // existing values.
            ApiClient.post("/agent/applicants/" + resubmitApplicant.id + "/resubmit", payload, true, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject data, String message) {
                    btnSubmit.setEnabled(true);
                    long id = data.optLong("id", resubmitApplicant.id);
                    String ref = data.optString("reference", resubmitApplicant.reference);
                    showSuccessDialog(id, ref);
                }

                @Override
                public void onError(ApiError error) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Submit Customer Application");
                    Toast.makeText(AgentOnboardingActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // A new application carries the per-instance idempotency key. After an error the
            // button is enabled again, and the next tap reuses the same key.
            ApiClient.postWithIdempotency("/agent/applicants", payload, true, idempotencyKey, new ApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject data, String message) {
                    btnSubmit.setEnabled(true);
                    // Clean up matching local draft from storage upon successful submission
                    if (currentDraftId != null) {
                        // Both draft stores are cleared on success: the resumed DraftManager
                        // draft, if any, and the autosave slot.
                        DraftManager.deleteDraft(AgentOnboardingActivity.this, currentDraftId);
                    }
                    clearLocalDraft();
                    submitted = true;
                    long id = data.optLong("id", 0);
                    // Without a "reference" in the response, one is built from the id. For
                    // example, a response missing both keys gives id 0 and "EC-A0".
                    String ref = data.optString("reference", "EC-A" + id);
                    showSuccessDialog(id, ref);
                }

                @Override
                public void onError(ApiError error) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("Submit Customer Application");
                    Toast.makeText(AgentOnboardingActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Not cancelable, so the user has to choose between paying now and paying later, and each
     * choice eventually finishes the activity.
     */
    private void showSuccessDialog(long appId, String reference) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Application Submitted (" + reference + ")")
                .setMessage("Customer profile has been submitted to HQ for review.\n\nA mandatory registration fee of KES 200.00 is required for background verification.\n\nWould you like to initiate the M-PESA payment now?")
                .setCancelable(false)
                .setPositiveButton("Pay KES 200 via M-PESA", (dialog, which) -> {
                    promptRegistrationFeeStk(appId, reference);
                })
                .setNegativeButton("Pay Later in Portal", (dialog, which) -> {
                    finish();
                })
                .show();
    }

    private void promptRegistrationFeeStk(long appId, String reference) {
        // The account reference prefers the numeric id. For example, appId 42 gives "REG-42",
        // while appId 0 with reference "EC-A0" gives "REG-EC-A0".
        String accountRef = "REG-" + (appId > 0 ? appId : reference);
        // The fixed 200.0 matches the amount named in the success dialog's text.
        MpesaStkDialog.show(this, "Registration Fee (KES 200)", accountRef, 200.0, new MpesaStkDialog.StkCallback() {
            @Override
            public void onConfirmed(String mpesaRef, double amount) {
                // The reference and amount come from the dialog's confirmation, not from the 200.0
                // passed in above.
                JSONObject payload = new JSONObject();
                try {
                    payload.put("mpesa_ref", mpesaRef);
                    payload.put("amount", amount);
                } catch (Exception ignored) {}

                // The screen finishes whether or not the server accepts the confirmation.
                ApiClient.post("/agent/applicants/" + appId + "/pay-registration-fee", payload, true, new ApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        Toast.makeText(AgentOnboardingActivity.this, "Registration fee confirmed! Ref: " + mpesaRef, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        Toast.makeText(AgentOnboardingActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });
    }

    /**
     * Copies the applicant's stored values into the form. Optional fields are written only when
     * both the view and the value are present, and the HQ note, if any, is shown after the fields
     * are filled.
     */
    private void prefillResubmitData(Applicant applicant) {
        if (applicant == null) return;
        etName.setText(applicant.fullName);
        etPhone.setText(applicant.phone);
        etEmail.setText(applicant.email);
        etNationalId.setText(applicant.nationalId);
        // A missing county is shown as "Nairobi".
        etCounty.setText(applicant.county != null ? applicant.county : "Nairobi");

        if (etBusinessType != null && applicant.businessType != null) etBusinessType.setText(applicant.businessType);
        if (etBusinessLocation != null && applicant.businessLocation != null) etBusinessLocation.setText(applicant.businessLocation);
        // The cast to int truncates, so 12500.75 is shown as "12500". A zero or negative turnover
        // leaves the field untouched.
        if (etMonthlyTurnover != null && applicant.monthlyTurnover > 0) etMonthlyTurnover.setText(String.valueOf((int) applicant.monthlyTurnover));

        etGuarantorName.setText(applicant.guarantorName);
        etGuarantorPhone.setText(applicant.guarantorPhone);
        etGuarantorRelation.setText(applicant.guarantorRelation);

        if (applicant.guarantor2Name != null && etGuarantor2Name != null) etGuarantor2Name.setText(applicant.guarantor2Name);
        if (applicant.guarantor2Phone != null && etGuarantor2Phone != null) etGuarantor2Phone.setText(applicant.guarantor2Phone);
        if (applicant.guarantor2Relation != null && etGuarantor2Relation != null) etGuarantor2Relation.setText(applicant.guarantor2Relation);

        // Always written, so an applicant with suggestedAmount 0 shows "0" rather than the 15000
        // default used elsewhere.
        etSuggestedLimit.setText(String.valueOf((int) applicant.suggestedAmount));
        etAgentNotes.setText(applicant.agentNotes);

        // Show HQ information request note
        if (applicant.infoRequestNote != null && !applicant.infoRequestNote.isEmpty()) {
            // The positive button has no listener, so it only closes the dialog.
            new MaterialAlertDialogBuilder(this)
                    .setTitle("HQ Information Request")
                    .setMessage("Note from HQ:\n" + applicant.infoRequestNote + "\n\nPlease update the required fields or retake photos as requested.")
                    .setPositiveButton("Understand", null)
                    .show();
        }
    }

    /**
     * Stores raw, untrimmed text under fixed keys. Uploaded file ids and image URIs are not saved
     * here, so a form restored by loadLocalDraft shows no uploads and needs its photos captured
     * again.
     */
    private void saveLocalDraft() {
        SharedPreferences sp = getSharedPreferences(PREF_DRAFT, Context.MODE_PRIVATE);
        // Every key is written on each save, which is what lets loadLocalDraft use "name" as its
        // presence check.
        sp.edit()
                .putString("name", etName.getText().toString())
                .putString("phone", etPhone.getText().toString())
                .putString("email", etEmail.getText().toString())
                .putString("nationalId", etNationalId.getText().toString())
                .putString("county", etCounty.getText().toString())
                .putString("businessType", etBusinessType != null ? etBusinessType.getText().toString() : "")
                .putString("businessLocation", etBusinessLocation != null ? etBusinessLocation.getText().toString() : "")
                .putString("monthlyTurnover", etMonthlyTurnover != null ? etMonthlyTurnover.getText().toString() : "")
                .putString("guarantorName", etGuarantorName.getText().toString())
                .putString("guarantorPhone", etGuarantorPhone.getText().toString())
                .putString("guarantorRel", etGuarantorRelation.getText().toString())
                .putString("guarantor2Name", etGuarantor2Name != null ? etGuarantor2Name.getText().toString() : "")
                .putString("guarantor2Phone", etGuarantor2Phone != null ? etGuarantor2Phone.getText().toString() : "")
                .putString("guarantor2Rel", etGuarantor2Relation != null ? etGuarantor2Relation.getText().toString() : "")
                .putString("limit", etSuggestedLimit.getText().toString())
                .putString("notes", etAgentNotes.getText().toString())
                .apply();
    }

    private void loadLocalDraft() {
        SharedPreferences sp = getSharedPreferences(PREF_DRAFT, Context.MODE_PRIVATE);
        // "name" marks that a save has happened. Because every key is written together, the
        // defaults below such as "Spouse" and "15000" apply only when no save exists at all, never
        // to a saved empty field.
        if (!sp.contains("name")) return;

        etName.setText(sp.getString("name", ""));
        etPhone.setText(sp.getString("phone", ""));
        etEmail.setText(sp.getString("email", ""));
        etNationalId.setText(sp.getString("nationalId", ""));
        etCounty.setText(sp.getString("county", "Nairobi"));

        if (etBusinessType != null) etBusinessType.setText(sp.getString("businessType", ""));
        if (etBusinessLocation != null) etBusinessLocation.setText(sp.getString("businessLocation", ""));
        if (etMonthlyTurnover != null) etMonthlyTurnover.setText(sp.getString("monthlyTurnover", ""));

        etGuarantorName.setText(sp.getString("guarantorName", ""));
        etGuarantorPhone.setText(sp.getString("guarantorPhone", ""));
        etGuarantorRelation.setText(sp.getString("guarantorRel", "Spouse"));

        if (etGuarantor2Name != null) etGuarantor2Name.setText(sp.getString("guarantor2Name", ""));
        if (etGuarantor2Phone != null) etGuarantor2Phone.setText(sp.getString("guarantor2Phone", ""));
        if (etGuarantor2Relation != null) etGuarantor2Relation.setText(sp.getString("guarantor2Rel", ""));

        etSuggestedLimit.setText(sp.getString("limit", "15000"));
        etAgentNotes.setText(sp.getString("notes", ""));
    }

    private void clearLocalDraft() {
        // Removes every key, including "name", so the next loadLocalDraft finds nothing and
        // returns early.
        getSharedPreferences(PREF_DRAFT, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Saves the form, image URIs and upload ids into a DraftManager draft. It reuses the draft
     * being edited when DraftManager still has it, and otherwise starts a new one.
     */
    private void performExplicitSaveDraft() {
        // Collect text fields into a Draft object
        DraftManager.Draft draft;
        if (currentDraftId != null) {
            draft = DraftManager.getDraft(this, currentDraftId);
        } else {
            draft = new DraftManager.Draft();
        }
        // Covers a currentDraftId whose draft can no longer be found, which is then saved as a new
        // draft.
        if (draft == null) draft = new DraftManager.Draft();

        draft.fullName = etName.getText().toString().trim();
        draft.phone = etPhone.getText().toString().trim();
        draft.email = etEmail.getText().toString().trim();
        draft.nationalId = etNationalId.getText().toString().trim();
        draft.county = etCounty.getText().toString().trim();

        if (etBusinessType != null) draft.businessType = etBusinessType.getText().toString().trim();
        if (etBusinessLocation != null) draft.businessLocation = etBusinessLocation.getText().toString().trim();
        if (etMonthlyTurnover != null) draft.monthlyTurnover = etMonthlyTurnover.getText().toString().trim();

        draft.guarantorName = etGuarantorName.getText().toString().trim();
        draft.guarantorPhone = etGuarantorPhone.getText().toString().trim();
        draft.guarantorRelation = etGuarantorRelation.getText().toString().trim();

        if (etGuarantor2Name != null) draft.guarantor2Name = etGuarantor2Name.getText().toString().trim();
        if (etGuarantor2Phone != null) draft.guarantor2Phone = etGuarantor2Phone.getText().toString().trim();
        if (etGuarantor2Relation != null) draft.guarantor2Relation = etGuarantor2Relation.getText().toString().trim();

        draft.suggestedLimit = etSuggestedLimit.getText().toString().trim();
        draft.agentNotes = etAgentNotes.getText().toString().trim();

        // Unlike the autosave, this draft keeps the URIs and file ids, so resuming it restores the
        // upload state as well.
        draft.idFrontPath = idFrontUri;
        draft.idBackPath = idBackUri;
        draft.selfiePath = selfieUri;
        draft.idFrontFileId = idFrontFileId;
        draft.idBackFileId = idBackFileId;
        draft.selfieFileId = selfieFileId;
        draft.businessDocFileId = businessDocFileId;
        draft.supportiveDocFileId = supportiveDocFileId;

        DraftManager.saveDraft(this, draft);
        // Read after saveDraft so that later saves load this same draft and a successful
        // submission deletes it.
        currentDraftId = draft.draftId;

        // "Continue Editing" only closes the dialog; "Exit to Portal" finishes the activity, which
        // triggers onPause's autosave as well.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Draft Saved Locally")
                .setMessage("Application progress has been safely stored in your device storage.\n\nYou can exit, collect documents, or resume anytime from the Agent Portal's Saved Drafts.")
                .setPositiveButton("Continue Editing", null)
                .setNegativeButton("Exit to Portal", (dialog, which) -> finish())
                .show();
    }

    /**
     * Restores a DraftManager draft, including its file ids, so uploads done earlier satisfy the
     * required-photo checks in submitApplication without being captured again.
     */
    private void loadResumedDraft(String draftId) {
        DraftManager.Draft draft = DraftManager.getDraft(this, draftId);
        // An unknown draft id leaves the form empty and every file id at -1.
        if (draft == null) return;

        // Load fields
        etName.setText(draft.fullName);
        etPhone.setText(draft.phone);
        etEmail.setText(draft.email);
        etNationalId.setText(draft.nationalId);
        etCounty.setText(draft.county != null ? draft.county : "Nairobi");

        if (etBusinessType != null && draft.businessType != null) etBusinessType.setText(draft.businessType);
        if (etBusinessLocation != null && draft.businessLocation != null) etBusinessLocation.setText(draft.businessLocation);
        if (etMonthlyTurnover != null && draft.monthlyTurnover != null) etMonthlyTurnover.setText(draft.monthlyTurnover);

        etGuarantorName.setText(draft.guarantorName);
        etGuarantorPhone.setText(draft.guarantorPhone);
        etGuarantorRelation.setText(draft.guarantorRelation);

        if (draft.guarantor2Name != null && etGuarantor2Name != null) etGuarantor2Name.setText(draft.guarantor2Name);
        if (draft.guarantor2Phone != null && etGuarantor2Phone != null) etGuarantor2Phone.setText(draft.guarantor2Phone);
        if (draft.guarantor2Relation != null && etGuarantor2Relation != null) etGuarantor2Relation.setText(draft.guarantor2Relation);

        etSuggestedLimit.setText(draft.suggestedLimit != null && !draft.suggestedLimit.isEmpty() ? draft.suggestedLimit : "15000");
        etAgentNotes.setText(draft.agentNotes);

        // Restoring these ids also means submission sends them unchanged, without any new upload.
        idFrontUri = draft.idFrontPath;
        idBackUri = draft.idBackPath;
        selfieUri = draft.selfiePath;
        idFrontFileId = draft.idFrontFileId;
        idBackFileId = draft.idBackFileId;
        selfieFileId = draft.selfieFileId;
        businessDocFileId = draft.businessDocFileId;
        supportiveDocFileId = draft.supportiveDocFileId;

        // Update file status indicators
        if (idFrontFileId > 0) {
            // Status texts are restored only for positive ids; the others keep their layout
            // defaults.
            tvIdFrontStatus.setText("Front ID photo verified & uploaded");
            tvIdFrontStatus.setTextColor(0xFF15803D);
        }
        if (idBackFileId > 0) {
            tvIdBackStatus.setText("Back ID photo verified & uploaded");
            tvIdBackStatus.setTextColor(0xFF15803D);
        }
        if (selfieFileId > 0) {
            tvSelfieStatus.setText("Live applicant selfie holding ID uploaded");
            tvSelfieStatus.setTextColor(0xFF15803D);
        }
        if (businessDocFileId > 0 && tvBusinessDocStatus != null) {
            tvBusinessDocStatus.setText("Business document uploaded");
            tvBusinessDocStatus.setTextColor(0xFF15803D);
        }
        if (supportiveDocFileId > 0 && tvSupportiveDocStatus != null) {
            tvSupportiveDocStatus.setText("Statement / document uploaded");
            tvSupportiveDocStatus.setTextColor(0xFF15803D);
        }
    }
}

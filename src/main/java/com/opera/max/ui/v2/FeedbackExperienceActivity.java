/*
 * A feedback form with five fixed checkboxes, a free-text comment and a choice to attach device
 * information. It builds a plain-text report and hands it to IntentUtils.startFeedback. A
 * DeviceInfoCollector started in onCreate runs meanwhile, and canSend keeps the send button
 * disabled until the collector reports that it is finished. checkedState mirrors each checkbox and
 * whether the comment has non-blank text, and updateSendButton recomputes the button from it after
 * every change. Checking the third or fifth box opens FeedbackAppListActivity with request code 1
 * or 2, and onActivityResult stores the returned uids in the matching set for the report.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.DeviceInfoCollector;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.Clock;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppManager.AppInfo;

import java.util.HashSet;
import java.util.Set;

public class FeedbackExperienceActivity extends BaseActivity implements DeviceInfoCollector.Listener {

    /**
     * This order sets the order of the report's lines and of the scan in canSend.
     */
    private static final int[] checkboxIds = new int[] {
            R.id.v2_feedback_experience_checkbox1,
            R.id.v2_feedback_experience_checkbox2,
            R.id.v2_feedback_experience_checkbox3,
            R.id.v2_feedback_experience_checkbox4,
            R.id.v2_feedback_experience_checkbox5
    };

    /**
     * Keyed by view id: each checkbox id maps to its checked state, and the comment field's id
     * maps to whether it holds non-blank text. Missing keys read as false.
     */
    private final SparseBooleanArray checkedState = new SparseBooleanArray();
    /**
     * Uids picked in the app list for the third box; each OK result replaces the whole set.
     */
    private final Set<Integer> selectedAppsNotWorking = new HashSet<Integer>();
    /**
     * Uids picked in the app list for the fifth box; each OK result replaces the whole set.
     */
    private final Set<Integer> selectedAppsLowSavings = new HashSet<Integer>();

    private Button sendButton;

    private CheckBox deviceInfoCheckBox;

    private EditText commentEdit;

    private DeviceInfoCollector loadTask;

    public static void start(Activity activity) {
        ActivityTransitions.launch(activity, new Intent(activity, FeedbackExperienceActivity.class));
    }

    /**
     * type is also the request code: 1 uses the not-working title and any other value the
     * low-savings title. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing list screen forward
     * instead of stacking a second one.
     */
    private void startAppList(int type) {
        Intent startIntent = new Intent(this, FeedbackAppListActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        int title = -1;
        switch (type) {
            case 1:
                title = R.string.v2_dialog_feedback_applist_title;
                break;
            default:
                assert (type == 2);
                title = R.string.v2_dialog_feedback_applist_title_low_savings;
                break;
        }

        if (title != -1) {
            startIntent.putExtra(FeedbackAppListActivity.EXTRA_TITLE_ID, title);
        }

        startActivityForResult(startIntent, type);
    }

    private void closeDialog() {
        finish();
    }

    private void updateSendButton() {
        sendButton.setEnabled(canSend());
    }

    /**
     * Sending needs the device information to be collected, plus at least one checked box or a
     * non-blank comment; the device-information checkbox itself does not count.
     */
    private boolean canSend() {

        if (!loadTask.isFinished())
            return false;

        // Do any checkboxes is checked
        boolean isChecked = false;
        for (int checkboxId : checkboxIds) {
            if (checkedState.get(checkboxId)) {
                isChecked = true;
                break;
            }
        }

        // Or is text available
        isChecked = isChecked || checkedState.get(R.id.v2_feedback_experience_comment);

        return isChecked;
    }

    /**
     * The report has one line per checkbox, "[x] " or "[ ] " followed by its label, then optional
     * app sections and the comment, with blank lines between the sections.
     */
    private void sendFeedback() {
        StringBuilder builder = new StringBuilder();

        boolean firstLine = true;
        for (int checkboxId : checkboxIds) {

            CheckBox checkBox = (CheckBox) findViewById(checkboxId);
            assert (checkBox != null);

            if (checkBox != null) {
                if (!firstLine)
                    builder.append("\n");
                else
                    firstLine = false;

                if (checkBox.isChecked())
                    builder.append("[x] ");
                else
                    builder.append("[ ] ");

                builder.append(checkBox.getText());
            }
        }

        // An app section is written only if its box is still checked at send time, so a list
        // picked before unchecking is left out. Each app appears as "label (package)", and uids
        // AppManager no longer knows are skipped.
        if (!selectedAppsNotWorking.isEmpty() && checkedState.get(R.id.v2_feedback_experience_checkbox3)) {
            builder.append("\n\n");
            builder.append(getString(R.string.v2_feedback_experience_apps_not_working));

            AppManager appManager = AppManager.getInstance(this);
            for (int uid : selectedAppsNotWorking) {
                AppInfo appInfo = appManager.getAppByUid(uid);

                assert (appInfo != null);

                if (appInfo != null) {
                    builder.append("\n");
                    builder.append(appInfo.getLabel());
                    builder.append(" (");
                    builder.append(appInfo.getPackageName());
                    builder.append(")");
                }
            }
        }

        if (!selectedAppsLowSavings.isEmpty() && checkedState.get(R.id.v2_feedback_experience_checkbox5)) {
            builder.append("\n\n");
            builder.append(getString(R.string.v2_feedback_experience_apps_low_savings));

            AppManager appManager = AppManager.getInstance(this);
            for (int uid : selectedAppsLowSavings) {
                AppInfo appInfo = appManager.getAppByUid(uid);

                assert (appInfo != null);

                if (appInfo != null) {
                    builder.append("\n");
                    builder.append(appInfo.getLabel());
                    builder.append(" (");
                    builder.append(appInfo.getPackageName());
                    builder.append(")");
                }
            }
        }

        boolean hasComment = false;

        Editable text = commentEdit.getText();
        if (text != null) {
            String trimmed = text.toString().trim();
            if (trimmed.length() > 0) {
                hasComment = true;
                builder.append("\n\n");
                // The trimmed comment follows the label, which ends in its own separator.
                builder.append(getString(R.string.v2_feedback_experience_comment));
                builder.append(trimmed);
            }
        }

        // Without a comment the report still ends with a newline.
        if (!hasComment)
            builder.append("\n");

        // Whether device information is attached follows the checkbox at send time.
        IntentUtils.startFeedback(this, builder.toString(), deviceInfoCheckBox.isChecked());
    }

    /**
     * The collector's completion callback hides the progress indicator, reveals the
     * device-information option and re-checks the send button, which canSend held disabled until
     * now.
     */
    @Override
    public void onLoadComplete() {

        findViewById(R.id.v2_feedback_experience_collecting_progress).setVisibility(View.INVISIBLE);

        deviceInfoCheckBox.setVisibility(View.VISIBLE);

        updateSendButton();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityHelper.onFinish(this);
    }

    /**
     * Cancelled results leave both sets as they were; an OK result without an array clears the
     * matching set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 1: {
                    Bundle params = data.getBundleExtra(FeedbackAppListActivity.EXTRA_PARAMS);
                    assert (params != null);
                    if (params != null) {
                        int[] checkedApps = params.getIntArray(FeedbackAppListActivity.KEY_CHECKED_APPS);
                        selectedAppsNotWorking.clear();
                        if (checkedApps != null) {
                            for (int uid : checkedApps) {
                                selectedAppsNotWorking.add(uid);
                            }
                        }
                    }

                    break;
                }
                default: {
                    assert (requestCode == 2);
                    Bundle params = data.getBundleExtra(FeedbackAppListActivity.EXTRA_PARAMS);
                    assert (params != null);
                    if (params != null) {
                        int[] checkedApps = params.getIntArray(FeedbackAppListActivity.KEY_CHECKED_APPS);
                        selectedAppsLowSavings.clear();
                        if (checkedApps != null) {
                            for (int uid : checkedApps) {
                                selectedAppsLowSavings.add(uid);
                            }
                        }
                    }

                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes without sending, like the start button.
        closeDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Collection starts first, so it runs while the user fills in the form.
        loadTask = new DeviceInfoCollector(this, this);
        loadTask.execute();

        setContentView(R.layout.v2_dialog_feedback_experience);

        setFinishOnTouchOutside(false);

        deviceInfoCheckBox = (CheckBox) findViewById(R.id.v2_feedback_experience_device_information_checkbox);

        Button button = (Button) findViewById(R.id.v2_feedback_experience_start_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog
                closeDialog();
            }
        });

        sendButton = (Button) findViewById(R.id.v2_feedback_experience_end_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The version that got feedback is recorded before the report is handed off; the
                // rate-us card stays away for that version.
                AppSettings.getInstance(FeedbackExperienceActivity.this).feedbackVersion.setValue(Clock.getCurrentVersion());

                sendFeedback();
                // The activity closes once the report has been handed off.
                finish();
            }
        });

        // One listener serves all five boxes. It records the state and refreshes the button first,
        // then opens the app list for the third or fifth box on each check, never on uncheck, so
        // checking again reopens the list.
        android.widget.CompoundButton.OnCheckedChangeListener listener = new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedState.put(buttonView.getId(), isChecked);
                updateSendButton();

                if (isChecked) {
                    if (buttonView.getId() == R.id.v2_feedback_experience_checkbox3) {
                        startAppList(1);
                    } else if (buttonView.getId() == R.id.v2_feedback_experience_checkbox5) {
                        startAppList(2);
                    }
                }
            }
        };

        for (int checkboxId : checkboxIds) {
            CheckBox checkBox = (CheckBox) findViewById(checkboxId);
            assert (checkBox != null);

            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(listener);
            }
        }

        commentEdit = (EditText) findViewById(R.id.v2_feedback_experience_comment);
        // Only afterTextChanged does work. Whitespace-only text counts as empty, matching the
        // trimmed check in sendFeedback.
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = true;
                if (s != null) {
                    String trimmed = s.toString().trim();
                    isEmpty = trimmed.isEmpty();
                }

                checkedState.put(R.id.v2_feedback_experience_comment, !isEmpty);
                updateSendButton();
            }
        });

        // Sets the button's state before the user has changed any checkbox or text.
        updateSendButton();
    }

    @Override
    protected void onDestroy() {
        // Stops the collection if the screen closes before it completes.
        loadTask.cancel(true);

        super.onDestroy();
    }
}

/*
 * Shows the privacy notice with its first occurrence of a given phrase underlined and clickable,
 * which opens WebViewActivity. Only the accept button turns tracking on, stores
 * "data_privacy_seen", returns RESULT_OK and closes the screen. Leaving any other way keeps the
 * platform's default cancelled result, and tracking is not changed here.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaychang.st.SimpleText;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

public class DataPrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_privacy);
        init();
    }

    private void init() {
        initText();
        initButton();
    }

    private void initButton() {
        findViewById(R.id.accept).setOnClickListener(v -> enableTracking());
    }

    private void enableTracking() {
        setTracking(true);
        PreferenceUtils.writeToPrefs(this, "data_privacy_seen", true);
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only the first match of the click phrase is styled and clickable; any later matches stay
     * plain text.
     */
    private void initText() {
        ((TextView) findViewById(R.id.privacy_text)).setText(SimpleText.from(getString(R.string.data_privacy_message))
                .first(getString(R.string.data_privacy_message_click_one))
                .underline()
                .textColor(R.color.functional_blue)
                .onClick(findViewById(R.id.privacy_text), (text, range, position) -> {
                    startActivity(new Intent(this, WebViewActivity.class));
                }));
    }

    private void setTracking(boolean tracking) {
        App.get().setTracking(tracking);
    }
}

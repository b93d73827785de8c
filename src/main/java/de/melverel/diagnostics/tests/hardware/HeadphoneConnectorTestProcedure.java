/*
 * Tests the wired headset jack by asking AudioManager whether a wired headset is on. If one
 * already is, the test passes at once; otherwise a yes/no prompt asks the user to plug one in.
 * Continue re-checks and shows a reconnect prompt, and Continue there with still no headset shows
 * a broken-connector notice whose answer fails the test. Skip on either prompt marks the test
 * skipped.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.media.AudioManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class HeadphoneConnectorTestProcedure extends TestProcedure {
	private static final long serialVersionUID = -1440621289944083506L;
	/**
	 * Ids tag each prompt so onAnswerFromListener knows which one was answered.
	 */
	private static final int
		MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS = 79465,
		MSG_ID_HEADPHONE_CONNECTOR_RECONNECT = 79466,
		MSG_ID_HEADPHONE_CONNECTOR_BROKEN = 79467;

	@Override
	public void verify() throws ConfigurationException {}

	@Override
	public void run() {
		if(isHeadsetConnected()) {
			completeTest(true);
			return;
		}

		// The Skip label is the yes answer and Continue the no answer.
		Diagnostics.get().getCurrentListener().onMessageToListener(
			test, MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS,
			DiagMessageType.YESORNO,
			Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),
			Diagnostics.get().ctx.getString(R.string.HEADSET_INSTRUCTIONS),
			Diagnostics.get().ctx.getString(R.string.SKIP),
			Diagnostics.get().ctx.getString(R.string.CONTINUE),
			0);
	}

	@Override
	public void onNestedXMLElementStarted(String name, Attributes attr) {}

	@Override
	public void onNestedXMLElementEnded(String name) {}

	@Override
	public void initialize(Attributes attr) {}

	@Override
	public void onAnswerFromListener(long messageId, boolean answer) {
		if(messageId == MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS) {
			// true is Skip; false re-checks through showReconnectDialog.
			if(answer) test.onSkipped();
			else showReconnectDialog();
		} else
		if(messageId == MSG_ID_HEADPHONE_CONNECTOR_RECONNECT) {
			// As on the instruction prompt, true is Skip and false is Continue.
			if(!answer) {
				if(isHeadsetConnected()) completeTest(true);
				else showHLineDialog();
			} else test.onSkipped();// User can skip retest at any moment
		} else
		if(messageId == MSG_ID_HEADPHONE_CONNECTOR_BROKEN) {
			// Any answer to the notice fails the test.
			completeTest(false);
		}
	}

	@Override
	public void abort() {
	}

	/**
	 * A headset plugged in during the instruction prompt passes the test here without a second
	 * prompt.
	 */
	public void showReconnectDialog() {
		if(isHeadsetConnected()) {
			completeTest(true);
		} else {
			Diagnostics.get().getCurrentListener().onMessageToListener(
				test, MSG_ID_HEADPHONE_CONNECTOR_RECONNECT,
				DiagMessageType.YESORNO,
				Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),
				Diagnostics.get().ctx.getString(R.string.HEADSET_RECONNECT),
				Diagnostics.get().ctx.getString(R.string.SKIP),
				Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
		
		}
	}

	public boolean isHeadsetConnected() {
		return ((AudioManager)Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
	}

	public void showHLineDialog() {
		Diagnostics.get().getCurrentListener().onMessageToListener(
			test, MSG_ID_HEADPHONE_CONNECTOR_BROKEN,
			DiagMessageType.INFO,
			Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),
			Diagnostics.get().ctx.getString(R.string.HEADSET_BROKEN),
			Diagnostics.get().ctx.getString(R.string.CONTINUE),
			"",
			R.drawable.status_problem);
	}

	public void completeTest(boolean ok) {
		// no screen data to save... create artificial result object
		TestResult result = new TestResult();
		// The boxed pass flag is the only result data.
		result.data = new Boolean(ok);
		test.onCompleted(result);
	}

	@Override
	protected void initializeTransientFields() {
		// no transients needed
	}

	@Override
	protected boolean isConfigurationObligatory() {
		// The test runs without any XML configuration.
		return false;
	}

}

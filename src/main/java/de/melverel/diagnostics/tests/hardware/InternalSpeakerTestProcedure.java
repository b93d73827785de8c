/*
 * Tests the voice-call speaker. It first makes sure no wired headset is plugged in, then plays a
 * raw sound on the voice-call stream at full volume with speakerphone off and asks the user
 * whether it worked. runTest saves the voice-call volume and speakerphone state. cleanUp releases
 * the player and restores these settings; it runs when playback completes, on skip and on abort.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class InternalSpeakerTestProcedure extends HardwareTestProcedure {

	private static final long serialVersionUID = -8444738613484369706L;
	private final static long MSG_ID_REMOVE_HEADSET  = 5345;

	protected int imgIconId;
	protected int soundResID;
	/**
	 * Saved in runTest and written back in cleanUp.
	 */
	private int nOriginalVolume;
	private boolean bIsOriginalSpeakerphoneOn;
	/**
	 * Created for each playback and set to null once released.
	 */
	private transient MediaPlayer mediaPlayer;

	@Override
	protected void verify() throws ConfigurationException {}

	@Override
	public void initialize(Attributes attributes) {
		// getIdentifier returns 0 when no resource has the configured name.
		imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(attributes, "test_img_res_name", "InternalSpeaker"), "drawable", Diagnostics.get().ctx.getPackageName());
		soundResID = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(attributes, "raw_sound_res_name", "InternalSpeaker"), "raw", Diagnostics.get().ctx.getPackageName());
	}

	@Override
	public void runTest() {
		final AudioManager audioManager = (AudioManager)Diagnostics.get().ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// backup volume level and speakerphone state
		nOriginalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		bIsOriginalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
		// ask to remove headset
		if(isHeadsetPluggedIn()) {
			// The sound must not go to the headset, so the user is asked to unplug it first.
			showRemoveHeadsetDialog();
		} else {
			showInstructionScreen();
		}
	}

	@Override
	public void onAnswerFromListener(long messageId, boolean answer) {
		// true is Skip; false re-checks the jack and shows either the instructions or the same
		// prompt again, so this repeats until the headset is out or the user skips.
		if(messageId == MSG_ID_REMOVE_HEADSET)
			if(answer) {
				skipTest();
			} else {
				if(! isHeadsetPluggedIn())
					showInstructionScreen();
				else
					showRemoveHeadsetDialog();
			}
	}

	private void showRemoveHeadsetDialog() {
		Diagnostics.get().listener.onMessageToListener(test,
			MSG_ID_REMOVE_HEADSET,
			DiagMessageType.YESORNO,
			Diagnostics.get().ctx.getString(R.string.TEST_INTERNAL_SPEAKER_TITLE),
			Diagnostics.get().ctx.getString(R.string.INTERNAL_SPEAKER_UNPLUG_HEADSET),
			Diagnostics.get().ctx.getString(R.string.SKIP),
			Diagnostics.get().ctx.getString(R.string.CONTINUE),
			0);
	}

	private boolean isHeadsetPluggedIn() {
		return ((AudioManager)Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
	}

	private void showInstructionScreen() {
		showInstructions(R.string.INTERNAL_SPEAKER_INSTRUCTIONS,
			imgIconId,
			R.string.CONTINUE,
			new View.OnClickListener() {
				public void onClick(View view) {
					// prevent further click-events
					btnAction.setEnabled(false);
					// The jack is checked again on the click, since a headset may have been
					// plugged in after the instructions appeared.
					if(isHeadsetPluggedIn()) {
						showRemoveHeadsetDialog();
					} else {
						playSound();
					}
				}
			});
	}

	private void playSound() {
		// Flag 0 changes the volume to getStreamMaxVolume without showing volume UI; speakerphone
		// off keeps the voice-call stream off the loudspeaker.
		final AudioManager audioManager = (AudioManager)gui.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// set volume to max, speakerphone off
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
		audioManager.setSpeakerphoneOn(false);
		// play signal
		AssetFileDescriptor afd = null;
		try {
			mediaPlayer = new MediaPlayer();
			afd = Diagnostics.get().ctx.getResources().openRawResourceFd(soundResID);
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			// prepare runs synchronously, so the player is ready to start when this block exits
			// normally.
			mediaPlayer.prepare();
		} catch (Exception e) {
			// On any failure the exception is reported and playback never starts; finally still
			// closes the descriptor.
			test.onException(e);
			return;
		} finally {
			// The player does not need the caller's descriptor after setDataSource returns, so it
			// is closed at once.
			if(afd != null) {
				try {
					afd.close();
				} catch (Exception e) {}
			}
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// Audio settings are restored before the question appears.
				cleanUp();
				askUserFeedbackGoodOrBad(R.string.INTERACTIVE_TEST_WAS_SUCCESSFUL_Q, R.string.YES, R.string.NO);
			}
		});
		mediaPlayer.start();
	}

	@Override
	protected void cleanUp() {
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Nulling the field keeps a later cleanUp, from skip or abort, away from the released
			// player.
			mediaPlayer = null;
		}

		// Without gui there is no context to reach AudioManager here, so the volume and
		// speakerphone state are then left as set.
		if(gui == null)
			return;

		// reset volume and speakerphone to original settings
		final AudioManager audioManager = (AudioManager)gui.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nOriginalVolume, 0);
		audioManager.setSpeakerphoneOn(bIsOriginalSpeakerphoneOn);
	}

	@Override
	public void abort() {
		cleanUp();
	}

	@Override
	protected void onNestedXMLElementStarted(String name, Attributes attributes) {}

	@Override
	protected void onNestedXMLElementEnded(String name) {}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}

	@Override
	protected void initializeTransientFields() {
		// no more transients
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	protected void skipTest() {
		test.onSkipped();
		cleanUp();
	}
}

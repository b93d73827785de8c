/*
 * Checks the loudspeaker. If a wired headset is plugged in, the user is first asked to unplug it;
 * otherwise instructions are shown whose button plays a raw sound resource at 75% of the music
 * stream's maximum volume. Four seconds after playback starts, the user is asked whether the sound
 * was heard. The music volume saved in nOriginalVolume is put back in cleanUp, which also releases
 * the player and drops the pending question.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * External speaker test - or loudspeaker test. Plays a pre-stored audio file and asks user, if the sound can be heard.
 */
public class ExternalSpeakerTestProcedure extends HardwareTestProcedure {
    private static final long serialVersionUID = 623104464570978831L;
    /**
     * Identifies the unplug-headset dialog; its answer is matched in onAnswerFromListener.
     */
    private static final long MSG_ID_REMOVE_HEADSET_INFO = 6576;

    //transient fields
    private transient MediaPlayer mediaPlayer; //mediaPlayer for playing file
    /**
     * Holds the delayed feedback question; cleanUp removes its callbacks so the question cannot
     * appear after the test has ended.
     */
    private transient Handler handler;

    // store original volume in order to restore it in cleanUp
    private int nOriginalVolume;

    // values saved in XML file
    protected int imgIconId;
    /**
     * getIdentifier yields 0 for an unknown name; MediaPlayer.create then returns null and
     * playSoundFile reports the result as impossible.
     */
    protected int soundResID;

    public ExternalSpeakerTestProcedure() {
    }

    @Override
    public void initialize(Attributes attributes) {
        // figure out from which file we are taking the image resource part, defaulting to desired values.
        imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(
                XMLUtils.getAttribute(attributes, "test_img_res_name", "ExternalSpeaker"),
                "drawable", Diagnostics.get().ctx.getPackageName());

        // Sound resource name. Looks in res/raw
        soundResID = Diagnostics.get().ctx.getResources().getIdentifier(
                XMLUtils.getAttribute(attributes, "raw_sound_res_name", "ExternalSpeaker"),
                "raw", Diagnostics.get().ctx.getPackageName());

        // Both custom values default to the test's name; an exception here leaves them unchanged
        // and initialization carries on.
        try {
            nCustomRunningViewId = XMLUtils.getAttribute(attributes, "custom_layout_id_running", test.getName());
            customTextRunning = XMLUtils.getAttribute(attributes, "custom_text_when_running", test.getName());
        }
        catch (Exception e){}
    }

    @Override
    protected void runTest() {
        // Store original volume
        nOriginalVolume = ((AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

        if (isHeadsetPluggedIn())
        {
            // Hide the action button while the headset dialog is shown
            btnAction.setVisibility(View.INVISIBLE);
            showRemoveHeadsetDialog();
        }
        else
            showInstructions();
    }

    protected void showInstructions(){
        // Posting to the main looper lets the dialog answer handler call this and still change the
        // views on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run(){
                btnAction.setVisibility(View.VISIBLE);
                showInstructions(R.string.EXTERNAL_SPEAKER_INSTRUCTIONS, imgIconId, R.string.EXTERNAL_SPEAKER_PLAY, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Disabling the button prevents a second playback and a second delayed
                        // question.
                        btnAction.setEnabled(false);
                        setUpConfiguredRunningViewOpt();
                        playSoundAndAskFeedbackAfterDone();
                    }
                });
            }
        });
    }

    @Override
    public void onAnswerFromListener(long msgCode, boolean bAnswer) {
        if(msgCode == MSG_ID_REMOVE_HEADSET_INFO) {
            // A negative answer checks the headset again: instructions if it is unplugged,
            // otherwise the same dialog; a positive answer restores the button and skips the test.
            if (!bAnswer)
            {
                if (!isHeadsetPluggedIn())
                    showInstructions();
                else
                    showRemoveHeadsetDialog();

            }
            else {
                btnAction.setVisibility(View.VISIBLE);
                skipTest();
            }
        }
    }

    private void showRemoveHeadsetDialog(){
        Diagnostics
                .get()
                .listener
                .onMessageToListener(
                        test,
                        MSG_ID_REMOVE_HEADSET_INFO,
                        DiagMessageType.YESORNO,
                        Diagnostics.get().ctx.getString(R.string.TEST_EXTERNAL_SPEAKER_TITLE),
                        Diagnostics.get().ctx.getString(R.string.EXTERNAL_SPEAKER_UNPLUG_HEADSET),
                        Diagnostics.get().ctx.getString(R.string.SKIP),
                        Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
    }


    private boolean isHeadsetPluggedIn(){
        return ((AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    private void playSoundAndAskFeedbackAfterDone() {
        playSoundFile();

        //test alert dialog after sound is done
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing is asked once all tests have finished.
                if (Diagnostics.get().allTestsFinished)
                    return;
                Diagnostics.get().currentTest = test; // before asking for feedback: set currentTest, in case the user aborts

                askUserFeedbackGoodOrBad(R.string.EXTERNAL_SPEAKER_Q, R.string.YES, R.string.NO);

                resetGUIAfterCustomLayout();
            }
        }, 4000);
    }

    public void playSoundFile() {
        AudioManager mAudioMgr = (AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE);

        //set audio volume to 75% of max
        nOriginalVolume = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        double maxVolume = mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (0.75 * maxVolume), 0);

        mediaPlayer = MediaPlayer.create(Diagnostics.get().ctx, soundResID);
        if (mediaPlayer != null) {
            // Releasing on completion is safe to repeat, because cleanUpMediaPlayer does nothing
            // once mediaPlayer is null.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    cleanUpMediaPlayer();
                }
            });
            mediaPlayer.start(); // no need to call prepare(); create() does that for you
        }
        else {
            // The four-second question is still scheduled by the caller after this result.
            test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.EXTERNAL_SPEAKER_MEDIA_PLAYER_CREATION_FAILED));
        }
    }

    /**
     * Releases all resources.
     */
    @Override
    protected void cleanUp() {
        // Releases the player, restores the volume, then cancels any pending question.
        cleanUpMediaPlayer();
        restoreOriginalVolume();

        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void cleanUpMediaPlayer() {
        // Stops and releases the player, then sets it to null, so repeated calls do nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    /**
     * Restore original Volume
     */
    private void restoreOriginalVolume() {
        // Uses the value saved in runTest or playSoundFile.
        AudioManager mAudioMgr = (AudioManager) Diagnostics.get().ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, nOriginalVolume, 0);
    }

    @Override
    protected void onNestedXMLElementStarted(String name, Attributes attributes) {
    }

    @Override
    protected void onNestedXMLElementEnded(String name) {
    }

    @Override
    protected void initializeTransientFields() {
        // Replaced by a main-looper handler when the sound is played.
        handler = new Handler();
    }

    /**
     * Nested XML elements and verification are not used; configuration is optional.
     */
    @Override
    protected void verify() throws ConfigurationException {
    }

    @Override
    public int getTestImgIconId() {
        return imgIconId;
    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

}

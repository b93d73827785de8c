/*
 * Tests a phone speaker or earpiece by playing recorded test tones and checking through the
 * microphone that each one arrives at the expected pitch. runTest resets the per-run state,
 * registers a headset-plug receiver and builds the screen. startSpeakerTest then checks the record
 * permission and the headset state before an AsyncTask walks the five tone indices in random
 * order. For each tone, playAudio starts an MP3 asset at a fixed volume with an 800 ms
 * CountDownTimer. Meanwhile a background thread reads microphone blocks, finds the strongest FFT
 * bin and cancels the timer once two readings in a row fall within tolerance. A timeout or certain
 * headset changes call cleanUp, which cancels a running task and shows a retry or skip prompt;
 * otherwise the task's onPostExecute restores the volumes and either completes the test or reports
 * the problem.
 */
package de.melverel.diagnostics.tests.hardware;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.audio.fft.DoubleFFT_1D;
import de.melverel.diagnostics.utils.audio.frequencyproducer.ToneStoppedListener;
import de.melverel.diagnostics.utils.audio.frequencyproducer.ZenTone;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.xml.sax.Attributes;

import timber.log.Timber;

/**
 * Subclasses supply initializeParams. The RecognitionListener callbacks are all left empty below,
 * because tones are detected from raw AudioRecord samples.
 */
public abstract class SpeakerTestProcedure extends HardwareTestProcedure implements RecognitionListener {

    /**
     * Tone length handed to ZenTone in toFrequency; the MP3 path uses nAudioPlayTime and
     * nTotalDuration instead.
     */
    private static final int DURATION = 2; // 2seconds
    /**
     * With 4096-sample FFT frames, each bin is 44100 / 4096 ≈ 10.77 Hz wide, and one full frame
     * holds about 93 ms of audio.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Used as the sample count of each read and FFT frame, and also passed to the AudioRecord
     * constructor as its buffer size.
     */
    private static final int BUFFER_SIZE = 4096;

    int freq_d = 0;
    transient LinearLayout lin = null;

    //record audio thread Hanlde
    private AudioRecord record = null;

    /**
     * Time out
     */
    int nTimeOut = 2000;
    /**
     * Volume index forced onto the tested stream in playAudio; resetDeviceVolumes later writes
     * back the captured values.
     */
    int nVolumeLevel = 10;

    //audio frequencies
    int nLowFrequency = 200, nMediumFrequency = 400, nHighFrequency = 800;

    //user input frequency
    int nConfigVeryLowFrequency = 250, nConfigLowFrequency = 500, nConfigMediumFrequency = 1000, nConfigHighFrequency = 2000,
            nConfigVeryHighFrequency = 4000;

    //tolerance
    int nConfigFrequency = 20;
    /**
     * Counts listenFreq calls in the current run. Success is recorded only when a stable match
     * happens while this equals the list size, that is on the fifth tone; runTest resets it.
     */
    int nTotalCount = 0;

    /**
     * Milliseconds the background task sleeps after starting each tone, so five tones take about
     * five seconds unless cleanUp makes the rest skip.
     */
    int nTotalDuration = 1000;

    //previously detected frequency
    int nPreviousFrequency = 0;

    //audio played time
    int nAudioPlayTime = 800; // played time before timeout
    /**
     * Tick interval of the per-tone CountDownTimer; its onTick does nothing, so only the total in
     * nAudioPlayTime matters.
     */
    int nCountDownInterval = 400;


    /**
     * True while the headset dialog is shown, so MusicIntentReceiver ignores plug changes that the
     * dialog itself asks for; onAnswerFromListener clears it.
     */
    boolean bIsHeadsetInstructionPopupOnTop = false;

    /**
     * Created per tone in playAudio and cancelled by the listening thread on a stable match; if it
     * runs out first, its onFinish ends the run.
     */
    CountDownTimer timer = null;

    /**
     * Set only by the listening thread after the last tone matches, and read by both tasks'
     * onPostExecute.
     */
    boolean bTestSuccess = false;
    /**
     * Holds the enum indices 1 to 5. runTest refills it and PlayDifferentAudioFrequencies shuffles
     * it, so its size is the number of tones that must pass.
     */
    List<Integer> FrequenciesIndexList = new ArrayList<>();
    TestResult result = new TestResult();

    /**
     * Set together with bIsTaskCancelled by cleanUp; while both are true, the remaining tones are
     * skipped and cleanUpAsyncTask unregisters the receiver.
     */
    boolean bHeadPhoneTest;

    /**
     * Loop flag of the listening thread. It is set true before a thread starts, and cleared by a
     * stable match, the timer's onFinish, a ZenTone stop or cleanUpAsyncTask.
     */
    private boolean shouldFreqListeningContinue;
    /**
     * Created in initialSemaphore; this one keeps its single permit while the other three start at
     * zero.
     */
    private Semaphore semaphoreFreq;
    private Semaphore semaphoreProgressBar;
    private Semaphore semaphoreTestResult;
    private Semaphore semaphoreFreqTestResult;
    /**
     * Player for the current tone; stopMediaPlayer stops and releases it before a new one is made
     * and during cleanup.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * These field initializers run when the object is constructed, so the two volumes captured
     * here are the ones resetDeviceVolumes restores, even across later runTest calls.
     */
    final AudioManager audioManager = (AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE);
    final int nVoiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    final int nMedialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    /**
     * Registered in runTest for ACTION_HEADSET_PLUG and unregistered when a task finishes, on
     * skip, or on cleanUp. Null means not registered, which keeps unregisterReceiver from being
     * called twice.
     */
    private MusicIntentReceiver musicIntentReceiver = null;
    /**
     * Lets the receiver drop the first broadcast after registration; ACTION_HEADSET_PLUG is
     * sticky, so registering delivers the current state at once.
     */
    private boolean bIsHeadSetPlugged = false;

    /**
     * Set in each task's onPreExecute so that cleanUpAsyncTask can cancel whichever task is
     * running.
     */
    private AsyncTask<Void, Void, Void> earPieceSpeakerTestAsyncTask = null;
    private AsyncTask<Void, Void, Void> playSoundAsyncTask = null;

    @Override
    public void initialize(Attributes attrs) {
        super.initialize(attrs);
    }

    @Override
    protected void runTest() {
        // Stops any player, tone, listening loop or task left from a previous run before the state
        // is reset.
        cleanUpAsyncTask();

        // A receiver left registered is dropped first so that the registration below does not
        // leave a second one behind.
        if (musicIntentReceiver != null) {
            Diagnostics.get().ctx.unregisterReceiver(musicIntentReceiver);
            musicIntentReceiver = null;
        }

        // Cleared before refilling so repeated runs keep exactly five entries, which the success
        // check in listenFreq compares nTotalCount against.
        FrequenciesIndexList.clear();

        for (Frequencies frequencies : Frequencies.values()) {
            FrequenciesIndexList.add(frequencies.nIndex);
            System.out.println(frequencies.nIndex);
        }

        bIsHeadSetPlugged = false;

        // If these flags were left set by an earlier cleanUp, playAudioAndDetectFrequency would
        // skip every tone.
        bIsTaskCancelled = false;

        bHeadPhoneTest = false;

        nTotalCount = 0;

        // The receiver is null at this point after the block above, so a fresh one is always
        // registered here.
        if (musicIntentReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            musicIntentReceiver = new MusicIntentReceiver();
            // Registers the receiver to listen for headset plug broadcasts
            Diagnostics.get().ctx.registerReceiver(musicIntentReceiver, receiverFilter);
        }

        // Any nTitleResId set by initializeParams is in place before initialUI shows the title.
        initialSemaphore();
        initializeParams();
        initialUI();
    }

    protected abstract void initializeParams();

    /**
     * Inflates the speaker layout without attaching it, then lets setUpGUIForCustomLayout add it
     * to the container. The three TextViews are kept for the progress text written from
     * listenFreq.
     */
    public void initialUI() {
        LinearLayout view = (LinearLayout) LayoutInflater.from(gui).inflate(R.layout.test_loud_speaker, test.testContainer, false);
        setUpGUIForCustomLayout(view);

        txtTestTitle = (TextView) view.findViewById(R.id.testtitle);
        txtFrequencyIndex = (TextView) view.findViewById(R.id.index);
        txtTestMessage = (TextView) view.findViewById(R.id.frequency);
        txtTestTitle.setText(nTitleResId);
    }

    /**
     * Each semaphore starts with one permit. Acquiring three of them leaves those at zero, so
     * their first acquire blocks until a release, such as the ones in toFrequency's tone-stopped
     * callback. An interrupt during acquire is only printed.
     */
    public void initialSemaphore() {

        semaphoreFreq = new Semaphore(1);
        semaphoreProgressBar = new Semaphore(1);
        semaphoreTestResult = new Semaphore(1);
        semaphoreFreqTestResult = new Semaphore(1);
        try {
            semaphoreProgressBar.acquire();
            semaphoreTestResult.acquire();
            semaphoreFreqTestResult.acquire();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUpGUIForCustomLayout(ViewGroup viewGroup) {
        // Shows the test container holding the custom view and hides the standard view identified
        // by hwTestContainerID.
        test.testContainer.setVisibility(View.VISIBLE);
        test.testContainer.addView(viewGroup);
        gui.findViewById(hwTestContainerID).setVisibility(View.GONE);
    }


    protected transient TextView txtTestTitle;
    protected transient TextView txtFrequencyIndex;
    protected transient TextView txtTestMessage;

    protected int nTitleResId;

    /**
     * Plays a synthesized tone through ZenTone on the UI thread instead of an MP3 asset. Any
     * running tone is stopped first. When the new tone stops, the listening loop ends and the
     * frequency and progress-bar semaphores each get a permit back. Returns at once when gui is
     * null.
     */
    private void toFrequency(final int frequency, final boolean bIsEarSpeaker, final int nReservedIndex) {

        if (gui == null) {
            return;
        }

        gui.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                shouldFreqListeningContinue = true;

                ZenTone.getInstance().stop();

                ZenTone.getInstance().generate(bIsEarSpeaker, frequency, DURATION, 1.f, new ToneStoppedListener() {
                    @Override
                    public void onToneStopped() {
                        shouldFreqListeningContinue = false;
                        semaphoreFreq.release();
                        semaphoreProgressBar.release();
                    }
                });
            }
        });
    }

    /**
     * Starts one listening thread per tone and counts the call in nTotalCount. nCapturedFreq is
     * the expected pitch, such as 250 for the 250hz asset. The thread reads 4096-sample blocks
     * until shouldFreqListeningContinue turns false, and shows each detected frequency on screen.
     */
    private void listenFreq(final int nFreqIndex, final int frequency, final int nCapturedFreq) {
        freq_d = 0;
        nTotalCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {

                DecimalFormat df = new DecimalFormat("#.###");
                // Runs the reading thread at audio priority so that its reads are scheduled
                // promptly.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                gui.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (txtFrequencyIndex != null) {
                            txtFrequencyIndex.setText("AUDIO - " + nCapturedFreq + "Hz");
                        }
                    }
                });
                short[] buffer = new short[BUFFER_SIZE];
                double[] toTransform = new double[BUFFER_SIZE];
                record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
                // If the recorder fails to initialize, the thread ends without a reading, so no
                // match is made and the run is left to the CountDownTimer started in playAudio.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    return;
                }

                record.startRecording();

                while (shouldFreqListeningContinue) {
                    // Each read blocks until 4096 samples, about 93 ms at 44100 Hz, are filled.
                    record.read(buffer, 0, buffer.length);

                    for (int i = 0; i < buffer.length; i++) {
                        // Scales signed 16-bit samples into the range -1 to just under 1.
                        toTransform[i] = (double) buffer[i] / 32768.0;
                    }

                    DoubleFFT_1D fft = new DoubleFFT_1D(toTransform.length);
                    // The transform runs on a copy twice the frame length; the loop below reads
                    // bin i from positions 2i and 2i+1.
                    double[] temp = new double[toTransform.length * 2];
                    System.arraycopy(toTransform, 0, temp, 0, toTransform.length);
                    fft.realForward(temp);

                    double maxIntensity = Double.NEGATIVE_INFINITY;
                    int index = -1;

                    // Picks the bin with the largest magnitude; the strict greater-than keeps the
                    // lowest bin on ties.
                    for (int i = 0; i < temp.length / 2; i++) {
                        double freqIntensity = Math.sqrt(temp[2 * i] * temp[2 * i] + temp[2 * i + 1] * temp[2 * i + 1]);
                        if (freqIntensity > maxIntensity) {
                            maxIntensity = freqIntensity;
                            index = i;
                        }
                    }

                    // Converts the bin index to Hz in integer arithmetic, multiplying first: bin
                    // 23 gives 23 * 44100 / 4096 = 247, and bin 371 gives 3994. The largest
                    // product, 4095 * 44100, still fits in an int.
                    int nFreq = index * SAMPLE_RATE / (temp.length / 2);

                    df.setRoundingMode(RoundingMode.CEILING);
                    final int nCurrentFreq = Integer.valueOf(nFreq);

                    // A match needs the reading within tolerance and equal to the previous
                    // reading, so a single stray peak cannot pass. With an expected 250, readings
                    // of 247 then 247 pass, while 247 then 258 wait for another block.
                    if (isAutoDetectFrequency(nCurrentFreq, nCapturedFreq)) {

                        if (nCurrentFreq == nPreviousFrequency) {

                            // Cancelling the timer keeps its onFinish from reporting a failure for
                            // this tone; the player is then stopped and the loop ends.
                            timer.cancel();

                            stopMediaPlayer();
                            shouldFreqListeningContinue = false;

                            // Only a match on the last tone of the run marks success; earlier
                            // matches just end their own listening.
                            if (nTotalCount == FrequenciesIndexList.size()) {
                                bTestSuccess = true;
                                nTotalCount = 0;
                            }
                        }

                    }

                    // Stored after the check so the next block compares against this reading.
                    nPreviousFrequency = nCurrentFreq;

                    gui.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            txtTestMessage.setText("Current Frequency - " + nCurrentFreq);
                        }
                    });
                }

                // The recorder is stopped and released only if it is still recording; the field is
                // then cleared for the next tone.
                if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                    record.release();
                    record = null;
                }
            }
        }).start();
    }

    /**
     * Strict comparison against the 20 Hz tolerance field: 247 against 250 differs by 3 and
     * passes, while 270 against 250 differs by 20 and fails.
     */
    public boolean isAutoDetectFrequency(int nCurrentFreq, int nCapturedFreq) {
        return Math.abs(nCurrentFreq - nCapturedFreq) < nConfigFrequency;
    }

    /**
     * Speaker choice remembered by startSpeakerTest so the test can resume after a permission
     * grant or a dialog answer.
     */
    boolean bIsLoudSpeaker = false;
    boolean bIsRightSpeaker = false;
    private boolean bIsEarPieceTest = false;

    @Override
    public void onPermissionGranted(String permission) {
        // A granted RECORD_AUDIO permission resumes the test with the flags that startSpeakerTest
        // stored before asking.
        if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            speakerFrequencyTest(bIsEarPieceTest, bIsLoudSpeaker, bIsRightSpeaker);
        }
    }

    protected boolean isHeadsetConnected() {
        AudioManager audioManager = (AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE);
        // Reads the wired-headset state at call time; the receiver checks it in addition to the
        // broadcast's state extra.
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * A muted music stream on API 23 and later is only logged; the method returns false in both
     * cases.
     */
    protected boolean shouldShowAdjustVolumeDialog() {
        // check for muted media stream
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean bIsMuted = false;
            bIsMuted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);

            if (bIsMuted) {
                Timber.d("Stream is muted");
                return false;
            }
        }

        return false;
    }
    /**
     * Before API 23, permissions are granted at install time, so only newer versions check at run
     * time.
     */
    protected boolean checkAudioRecordingPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Diagnostics.get().getCurrentActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * onPermissionGranted resumes the test when RECORD_AUDIO is granted.
     */
    protected void askAudioRecordingPermission() {
        Diagnostics.get().checkAndRequestPermission(Diagnostics.get().getCurrentActivity(),
                Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Stores the requested speaker first, because the permission path and the dialogs resume from
     * these fields rather than from the arguments.
     */
    public void startSpeakerTest(boolean bIsEarPiece, boolean bIsLoudSpeaker, boolean bIsRightSpeaker) {
        bIsEarPieceTest = bIsEarPiece;
        this.bIsLoudSpeaker = bIsLoudSpeaker;
        this.bIsRightSpeaker = bIsRightSpeaker;

        if (checkAudioRecordingPermission()) {
            if (shouldShowAdjustVolumeDialog()) {
                ShowAdjustVolumeDialog();
            }
            else {
                speakerFrequencyTest(bIsEarPiece, bIsLoudSpeaker, bIsRightSpeaker);
            }
        }
        else {
            askAudioRecordingPermission();
        }
    }

    /**
     * Message ids passed with each dialog and matched in onAnswerFromListener to tell the answers
     * apart.
     */
    static final int MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS = 79465;
    static final int MSG_ID_HEADPHONE_CONNECTOR_RECONNECT = 79466;
    static final int MSG_ID_VOLUME_CONTROL_ID = 79467;
    static final int MSG_ID_EAR_SPAKER_TEST_INSTRUCTION = 79468;


    /**
     * Shows a yes/no message with the ring-mode text; its answer arrives in onAnswerFromListener
     * under MSG_ID_VOLUME_CONTROL_ID.
     */
    public void ShowAdjustVolumeDialog() {
        Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_VOLUME_CONTROL_ID, DiagMessageType.YESORNO, "",
                Diagnostics.get().ctx.getString(R.string.DEVICE_RINGMODE_MESSAGE),
                "", Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
    }

    /**
     * Starts playback only when no wired headset is connected. Loudspeaker tests use
     * playSoundAsyncTask with a right or left asset suffix, and other tests use
     * EarPieceSpeakerTestAsyncTask with no suffix. With a headset connected, it asks the user to
     * unplug and waits for the answer. bIsEarPieceTest is not updated here.
     */
    public void speakerFrequencyTest(boolean bIsEarPiece, boolean bIsLoudSpeaker, boolean bIsRightSpeaker) {
        this.bIsLoudSpeaker = bIsLoudSpeaker;
        this.bIsRightSpeaker = bIsRightSpeaker;

        if (!isHeadsetConnected()) {
            if (bIsLoudSpeaker) {
                new playSoundAsyncTask(bIsRightSpeaker, bIsEarPiece).execute();
            }
            else {
                new EarPieceSpeakerTestAsyncTask(bIsEarPiece).execute();
            }
        }
        else {
            // Raised before the dialog so the receiver ignores plug changes until the user
            // answers.
            bIsHeadsetInstructionPopupOnTop = true;
            Diagnostics.get().getCurrentListener().onMessageToListener(test,
                    MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS, DiagMessageType.YESORNO,
                    Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),
                    Diagnostics.get().ctx.getString(R.string.EXTERNAL_SPEAKER_UNPLUG_HEADSET),
                    Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
        }
    }

    /**
     * Handles the answers of the Yes/No and Skip messages shown by this procedure.
     *
     * @param id
     * @param bIsSkip
     */
    @Override
    public void onAnswerFromListener(long id, boolean bIsSkip) {

        // Continue with the headset removed runs the requested speaker's test. If it is still
        // plugged, the reconnect dialog is shown again.
        if (id == MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS || id == MSG_ID_HEADPHONE_CONNECTOR_RECONNECT) {
            if (bIsSkip) {
                skipTestAndUnregisterReceiver();
            }
            else if (!isHeadsetConnected()) {
                speakerFrequencyTest(bIsEarPieceTest, bIsLoudSpeaker, bIsRightSpeaker);
            }
            else {
                showReconnectDialog();
            }
        }
        else if (id == MSG_ID_VOLUME_CONTROL_ID) {
            if (bIsSkip) {
                test.onSkipped();
            }
            else {

                if (shouldShowAdjustVolumeDialog()) {
                    ShowAdjustVolumeDialog();
                }
                else {
                    speakerFrequencyTest(bIsEarPieceTest, bIsLoudSpeaker, bIsRightSpeaker);

                }
            }
        }

        // Every answer, including skip, clears the popup flag so that later plug changes are
        // handled again.
        bIsHeadsetInstructionPopupOnTop = false;
    }

    /**
     * Rechecks the headset first, since it may have been unplugged before this call.
     */
    public void showReconnectDialog() {
        if (!isHeadsetConnected()) {
            speakerFrequencyTest(bIsEarPieceTest, bIsLoudSpeaker, bIsRightSpeaker);
        }
        else {
            Diagnostics.get().getCurrentListener().onMessageToListener(test,
                    MSG_ID_HEADPHONE_CONNECTOR_RECONNECT, DiagMessageType.YESORNO,
                    Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),
                    Diagnostics.get().ctx.getString(R.string.EXTERNAL_SPEAKER_UNPLUG_HEADSET),
                    Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
        }
    }

    /**
     * On the UI thread, sets the loop flag before the listening thread starts so that its first
     * check sees true, then starts the asset. The tone's values pass through unchanged from
     * playAudioAndDetectFrequency.
     */
    public void playAssetSound(final String sAudioFile, final int nFreqList, final int nFrequency, final int nConfigFrequency,
                               final boolean bIsEarPiece) {

        gui.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Diagnostics.get() == null) {
                    Timber.w("Diagnostics == null, can't play freq");
                    return;
                }

                shouldFreqListeningContinue = true;

                listenFreq(nFreqList, nFrequency, nConfigFrequency);

                playAudio(sAudioFile, false, nFreqList, bIsEarPiece);
            }
        });

    }

    /**
     * Runs on the task's background thread and blocks for nTotalDuration after queuing each tone.
     * The tone is skipped only when both bIsTaskCancelled and bHeadPhoneTest are true, as cleanUp
     * leaves them, so the remaining loop iterations then return at once.
     */
    public void playAudioAndDetectFrequency(final String sAudioFile, final int nFreqList, final int nFrequency,
                                            final int nConfigFrequency, final boolean bIsEarPiece) {

        if (!bIsTaskCancelled || !bHeadPhoneTest) {
            playAssetSound(sAudioFile, nFreqList, nFrequency, nConfigFrequency, bIsEarPiece);

            try {
                Thread.sleep(nTotalDuration);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Background task for loudspeaker tests; sAudioFile holds the "right" or "left" suffix used in
     * asset names such as "250hz-right".
     */
    class playSoundAsyncTask extends AsyncTask<Void, Void, Void> {

        String sAudioFile = "";
        boolean bIsRightEarSpeaker;
        boolean bIsEarPiece;

        playSoundAsyncTask(boolean bIsRightEarSpeaker, boolean bIsEarPiece) {
            this.bIsRightEarSpeaker = bIsRightEarSpeaker;
            sAudioFile = bIsRightEarSpeaker ? "right" : "left";
            this.bIsEarPiece = bIsEarPiece;
        }

        @Override
        protected void onPreExecute() {
            // Records itself on the UI thread before the background work begins, so that
            // cleanUpAsyncTask can find and cancel it.
            playSoundAsyncTask = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlayDifferentAudioFrequencies(sAudioFile);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void s) {

            // Runs on the UI thread after all tones have been tried, and does not run when the
            // task was cancelled.
            if (Diagnostics.get() != null && Diagnostics.get().ctx != null) {
                if (musicIntentReceiver != null) {
                    Diagnostics.get().ctx.unregisterReceiver(musicIntentReceiver);
                    musicIntentReceiver = null;
                }

                // Volumes are restored before the result or message is shown.
                resetDeviceVolumes();

                if (bTestSuccess) {
                    completeTest(true);
                }
                else {
                    resetGUIAfterCustomLayout();

                    // When cleanUp has set both flags, the headset-plugged instructions are shown;
                    // any other failure, such as no stable match, shows the general speaker
                    // problem message.
                    if (bIsTaskCancelled && bHeadPhoneTest) {
                        if (bIsTaskCancelled) {
                            showHeadSetInstruction(R.string.HEADSET_PLUGGED_INSTRUCTIONS_MESSAGE);
                        }
                        else if (bHeadPhoneTest) {
                            showHeadSetInstruction(R.string.HEADSET_UNPLUGGED_INSTRUCTIONS_MESSAGE);
                        }
                    }
                    else {
                        showHeadSetInstruction(R.string.SPEAKER_TEST_PROBLEM_MESSAGE);
                    }
                }
            }
            else {
                Timber.w("playSoundAsyncTask.onPostExecute - Diagnostics or ctx null");
            }
        }
    }

    /**
     * Indices 1 to 5 fill FrequenciesIndexList and select the asset and the expected pitch in
     * PlayDifferentAudioFrequencies.
     */
    public enum Frequencies {
        VERY_LOW_FREQUENCY(1),
        LOW_FREQUENCY(2),
        MEDIUM_FREQUENCY(3),
        HIGH_FREQUENCY(4),
        VERY_HIGH_FREQUENCY(5);

        Frequencies(int FrequencyIndex) {
            nIndex = FrequencyIndex;
        }

        public int nIndex;
    }

    /**
     * Stops every part of a run: the listening loop, the player, any ZenTone tone and whichever
     * task is running. cancel(true) also interrupts the task's sleep, and its onPostExecute then
     * does not run. The receiver is unregistered here only when bIsTaskCancelled or bHeadPhoneTest
     * is set, which cleanUp does.
     */
    public void cleanUpAsyncTask() {

        shouldFreqListeningContinue = false;

        stopMediaPlayer();

        ZenTone.getInstance().stop();

        if (earPieceSpeakerTestAsyncTask != null && earPieceSpeakerTestAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            earPieceSpeakerTestAsyncTask.cancel(true);
            earPieceSpeakerTestAsyncTask = null;
        }
        if (musicIntentReceiver != null && (bIsTaskCancelled || bHeadPhoneTest)) {
            Diagnostics.get().ctx.unregisterReceiver(musicIntentReceiver);
            musicIntentReceiver = null;
        }
        if (playSoundAsyncTask != null && playSoundAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            playSoundAsyncTask.cancel(true);
            playSoundAsyncTask = null;
        }
    }

    boolean bIsTaskCancelled = false;

    /**
     * Background task for the earpiece and other non-loudspeaker tests; it plays the assets with
     * an empty location suffix, such as "250hz-".
     */
    class EarPieceSpeakerTestAsyncTask extends AsyncTask<Void, Void, Void> {

        private AsyncTask<Void, Void, Void> Task = null;

        boolean bIsEarSpeaker;

        EarPieceSpeakerTestAsyncTask(boolean bIsEarSpeaker) {
            this.bIsEarSpeaker = bIsEarSpeaker;
        }

        @Override
        protected void onPreExecute() {
            earPieceSpeakerTestAsyncTask = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlayDifferentAudioFrequencies("");
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void s) {

            if (musicIntentReceiver != null) {
                Diagnostics.get().ctx.unregisterReceiver(musicIntentReceiver);
                musicIntentReceiver = null;
            }

            resetDeviceVolumes();

            // Success completes the test; otherwise bIsTaskCancelled picks between the general
            // problem message and the headset instructions.
            if (bTestSuccess) {
                completeTest(true);
            }
            else {
                if (!bIsTaskCancelled)
                    showHeadSetInstruction(R.string.SPEAKER_TEST_PROBLEM_MESSAGE);
                else showHeadSetInstruction(R.string.HEADSET_PLUGGED_INSTRUCTIONS_MESSAGE);
            }

        }
    }

    /**
     * Replaces the custom layout with a two-button prompt: the retry button reruns the test
     * through repeatTest, and the other button skips it.
     */
    public void showHeadSetInstruction(int nMessageId) {
        resetGUIAfterCustomLayout();

        askUserFeedback(nMessageId, R.string.NO_RETRY, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatTest();
            }
        }, R.string.SKIP, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipTest();
            }
        });
    }

    /**
     * Stops and releases the player and clears the field, so a second call does nothing.
     */
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Ends a run when the headset state contradicts the running test: unplugging during a right or
     * left ear speaker test, or plugging in during a loudspeaker or earpiece test. Both cases are
     * ignored while the headset dialog is shown.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {

                if (!bIsHeadSetPlugged) {
                    bIsHeadSetPlugged = true;
                    return;
                }

                // The broadcast's state extra is 0 for unplugged and 1 for plugged; the -1 default
                // stands for a missing extra and falls to the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        // String.matches needs the whole test name to equal one of the
                        // alternatives, and isHeadsetConnected confirms the live state before
                        // cleanUp runs.
                        if (test.getName().matches("RightEarSpeakerTest|LeftEarSpeakerTest") && !isHeadsetConnected() && !bIsHeadsetInstructionPopupOnTop) {
                            cleanUp(R.string.HEADSET_PLUGGED_INSTRUCTIONS_MESSAGE);
                        }
                        break;
                    case 1:
                        if (test.getName().matches("LeftLoudSpeakerTest|RightLoudSpeakerTest|EarPieceSpeakerTest") &&
                                isHeadsetConnected() && !bIsHeadsetInstructionPopupOnTop) {
                            cleanUp(R.string.HEADSET_UNPLUGGED_INSTRUCTIONS_MESSAGE);
                        }
                        break;
                    default:
                        Log.d("MusicIntentReceiver", "unknown state " + state);
                }
            }
        }

    }

    /**
     * Shared failure path. Setting both flags makes the task skip the remaining tones and lets
     * cleanUpAsyncTask unregister the receiver, so the flags must be set before that call.
     */
    private void cleanUp(int nMessageId) {
        bHeadPhoneTest = true;
        bIsTaskCancelled = true;
        cleanUpAsyncTask();
        // The cancelled task's onPostExecute does not run, so the volumes are restored here.
        resetDeviceVolumes();
        showHeadSetInstruction(nMessageId);
    }

    /**
     * Called on the UI thread from playAssetSound. Plays one MP3 asset on the voice-call stream
     * for earpiece tests and on the music stream otherwise. It also starts the timer that ends the
     * run if no stable match arrives within nAudioPlayTime.
     */
    private void playAudio(String sAudioFile, boolean bIsLoop, final int nFreqList, boolean bIsEarPiece) {


        try {
            if (Diagnostics.get().ctx == null) {
                cleanUp(R.string.SPEAKER_TEST_PROBLEM_MESSAGE);
                return;
            }

            // A player from an earlier tone is released before the new one replaces it.
            stopMediaPlayer();

            mediaPlayer = new MediaPlayer();

            // Forces the stream being tested to nVolumeLevel. onPostExecute, cleanUp and abort
            // restore the captured volumes.
            audioManager.setStreamVolume(bIsEarPiece ?
                            AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC,
                    nVolumeLevel, 0);
            // The asset name is the given prefix plus ".mp3", for example "1000hz-left.mp3"; the
            // descriptor is closed once setDataSource has taken it.
            AssetFileDescriptor afd = Diagnostics.get().ctx.getAssets().openFd(sAudioFile + ".mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            int nStreamType = bIsEarPiece ?
                    AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;

            // The stream type must be set before prepare for it to take effect.
            mediaPlayer.setAudioStreamType(nStreamType);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // 800 ms in total with a 400 ms tick; only onFinish acts, and the listening thread
            // cancels the timer on a stable match.
            timer = new CountDownTimer(nAudioPlayTime, nCountDownInterval) {
                public void onTick(long millisUntilFinished) {
                }

                // Reached only when no stable match cancelled the timer in time.
                public void onFinish() {
                    Log.d("@@@@@@@@@@ nFreqList", "playAudio - onFinish - ");
                    shouldFreqListeningContinue = false;
                    cleanUp(R.string.SPEAKER_TEST_PROBLEM_MESSAGE);
                }
            }.start();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                }
            });
        }
        catch (IOException e) {
            // A missing or unreadable asset releases the player, and no timer is started for this
            // tone.
            stopMediaPlayer();
        }
    }

    @Override
    public void abort() {
        // Stops the run and restores the volumes captured at construction; the receiver stays
        // registered unless cleanUp has set its flags.
        cleanUpAsyncTask();
        resetDeviceVolumes();
    }

    /**
     * Writes back the music and voice-call volumes captured when the object was created; flag 0
     * keeps the system volume UI hidden.
     */
    public void resetDeviceVolumes() {
        // reset volume to the one before this procedure ran
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                nMedialVolume, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                nVoiceCallVolume, 0);
    }

    /**
     * Reports the skip, then drops the receiver; the null check prevents unregistering a receiver
     * that is already removed.
     */
    protected void skipTestAndUnregisterReceiver() {
        test.onSkipped();

        if (musicIntentReceiver != null) {
            Diagnostics.get().ctx.unregisterReceiver(musicIntentReceiver);
            musicIntentReceiver = null;
        }
    }

    /**
     * Runs on the task's background thread. The index list is shuffled, so the tones come in a
     * random order each run. Each index selects an asset "<Hz>hz-<sLoc>" and passes the matching
     * nConfig value, for example 250 for index 1, as the expected pitch. Each call blocks for
     * about nTotalDuration, so the loop takes about five seconds.
     */
    public void PlayDifferentAudioFrequencies(String sLoc) {

        Collections.shuffle(FrequenciesIndexList);

        for (int nFreqIndex : FrequenciesIndexList) {

            switch (nFreqIndex) {
                case 1:
                    playAudioAndDetectFrequency("250hz-" + sLoc, Frequencies.VERY_LOW_FREQUENCY.nIndex, nLowFrequency, nConfigVeryLowFrequency,
                            bIsEarPieceTest);
                    break;
                case 2:
                    playAudioAndDetectFrequency("500hz-" + sLoc, Frequencies.LOW_FREQUENCY.nIndex, nMediumFrequency, nConfigLowFrequency,
                            bIsEarPieceTest);
                    break;
                case 3:
                    playAudioAndDetectFrequency("1000hz-" + sLoc, Frequencies.MEDIUM_FREQUENCY.nIndex, nHighFrequency, nConfigMediumFrequency,
                            bIsEarPieceTest);
                    break;
                case 4:
                    playAudioAndDetectFrequency("2000hz-" + sLoc, Frequencies.HIGH_FREQUENCY.nIndex, nHighFrequency, nConfigHighFrequency,
                            bIsEarPieceTest);
                    break;
                case 5:
                    playAudioAndDetectFrequency("4000hz-" + sLoc, Frequencies.VERY_HIGH_FREQUENCY.nIndex, nHighFrequency, nConfigVeryHighFrequency,
                            bIsEarPieceTest);
                    break;
            }
        }

    }

    /**
     * Speech recognition callbacks are left empty; tones are detected from raw samples in
     * listenFreq.
     */
    @Override
    public void onResults(Bundle results) {
    }

    @Override
    public int getTestImgIconId() {
        return 0;
    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

    @Override
    protected void initializeTransientFields() {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {


    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    protected void verify() throws ConfigurationException {

    }

    @Override
    protected void onNestedXMLElementEnded(String sLocalName) {


    }

    @Override
    protected void onNestedXMLElementStarted(String sLocalName, Attributes attrs) {


    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }


}

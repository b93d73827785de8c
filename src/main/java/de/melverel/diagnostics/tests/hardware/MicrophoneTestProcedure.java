package de.melverel.diagnostics.tests.hardware;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.Attributes;

/**
 * Microphone test. Records from the microphone for a few seconds into a file, plays the recording
 * back over the loudspeaker and asks the user whether it could be heard.
 */
public abstract class MicrophoneTestProcedure extends HardwareTestProcedure {
    private static final long serialVersionUID = 3307391845227710549L;
    private static final String TAG = "MicrophoneTestProcedure";

    private static final int SAMPLE_RATE = 44100;
    private static final int BYTES_PER_SAMPLE = 2; // 16 bit mono
    private static final String RECORDING_FILE_NAME = "microphone_test.pcm";
    /**
     * The question comes this long after the end of the recording, so the playback has ended.
     */
    private static final long PLAYBACK_MARGIN_MSEC = 500;

    //transient fields
    protected transient Handler handler;
    private transient AudioRecord audioRecord;
    private transient Thread recordingThread;
    private transient volatile boolean isRecording;
    private transient AudioTrack audioTrack;

    // store original volume in order to restore it in cleanUp
    private int nOriginalVolume = -1;
    private long nPlaybackDurationMsec;

    // values saved in XML file
    protected int imgIconId;
    private long nRecordDurationMsec = 3000;

    @Override
    public void initialize(Attributes attributes) {
        imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(
                XMLUtils.getAttribute(attributes, "test_img_res_name", "TestMicrophone"),
                "drawable", Diagnostics.get().ctx.getPackageName());

        // Optional; a non-numeric value makes Long.valueOf throw, a value <= 0 is rejected by
        // verify().
        String duration = attributes.getValue("record_duration_msec");
        if (duration != null)
            nRecordDurationMsec = Long.valueOf(duration);

        // Both custom layout attributes default to the test name; any exception is ignored, and
        // the fields keep their previous values.
        try {
            nCustomRunningViewId = XMLUtils.getAttribute(attributes, "custom_layout_id_running", test.getName());
            customTextRunning = XMLUtils.getAttribute(attributes, "custom_text_when_running", test.getName());
        }
        catch (Exception e) {}
    }

    @Override
    protected void verify() throws ConfigurationException {
        if (nRecordDurationMsec <= 0)
            throw new ConfigurationException("record_duration_msec must be > 0!");
    }

    @Override
    protected void runTest() {
        // Without the permission the engine asks for it; onPermissionGranted starts the test again.
        if (!Diagnostics.get().checkAndRequestPermission(gui, Manifest.permission.RECORD_AUDIO))
            return;

        showInstructions(R.string.AUDIO_INSTRUCTIONS_MESSAGE, imgIconId, R.string.CONTINUE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another recording.
                btnAction.setEnabled(false);
                setUpConfiguredRunningViewOpt();
                try {
                    startRecording();
                    scheduleStopRecording();
                }
                catch (IOException e) {
                    onException(e);
                }
            }
        });
    }

    @Override
    protected void onPermissionGranted(String permission) {
        if (permission.equals(Manifest.permission.RECORD_AUDIO))
            runTest();
    }

    private File getRecordingFile() {
        return new File(Diagnostics.get().ctx.getCacheDir(), RECORDING_FILE_NAME);
    }

    /**
     * Records 16 bit mono PCM into the recording file on a worker thread until stopRecording().
     */
    protected void startRecording() throws IOException {
        stopRecording();
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0)
            throw new IOException("recording format not supported: " + bufferSize);

        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("microphone could not be opened");
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(getRecordingFile());
        }
        catch (FileNotFoundException e) {
            record.release();
            throw e;
        }
        audioRecord = record;
        isRecording = true;
        record.startRecording();

        final byte[] buffer = new byte[bufferSize];
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0)
                            out.write(buffer, 0, read);
                        else if (read < 0)
                            break; // error code of AudioRecord
                    }
                }
                catch (IOException e) {
                    Logger.error(TAG, "failed to write the recording", e);
                }
                finally {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                        Logger.error(TAG, "failed to close the recording", e);
                    }
                }
            }
        }, TAG);
        recordingThread.start();
    }

    protected void scheduleStopRecording() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRecording();
                showPlaybackInstructions();
            }
        }, nRecordDurationMsec);
    }

    /**
     * Waits for the worker thread, so the recording file is complete afterwards. Does nothing
     * when no recording runs.
     */
    protected void stopRecording() {
        isRecording = false;
        if (recordingThread != null) {
            try {
                recordingThread.join(1000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordingThread = null;
        }
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Tells the user that the recording is played back, then plays it. A missing recording file
     * fails the test.
     */
    protected void showPlaybackInstructions() {
        if (hasTestFinished())
            return;
        TextView txtRunning = (TextView) gui.findViewById(OSUtils.getResId("txt_hw_running_test", R.id.class));
        TextView txtMessage = txtRunning != null ? txtRunning : txtTestMessage;
        if (txtMessage != null)
            txtMessage.setText(R.string.HW_MIC_INSTRUCTION_2);
        try {
            btnAction.setEnabled(false);
            startPlayback();
            scheduleStopPlayback();
        }
        catch (Exception e) {
            if (e instanceof FileNotFoundException)
                completeTest(false);
            else
                onException(e);
        }
    }

    /**
     * Plays the recording file over the loudspeaker at 75% of the media volume.
     *
     * @throws FileNotFoundException when nothing was recorded
     */
    protected void startPlayback() throws IOException {
        stopPlayback();
        byte[] recording = readFully(new FileInputStream(getRecordingFile()));
        // 16 bit samples: an odd trailing byte is dropped.
        int length = recording.length - recording.length % BYTES_PER_SAMPLE;
        nPlaybackDurationMsec = 1000L * length / (SAMPLE_RATE * BYTES_PER_SAMPLE);
        if (length == 0)
            return;

        AudioManager audioManager = (AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE);
        if (nOriginalVolume < 0)
            nOriginalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (0.75 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);

        // MODE_STATIC: the whole recording is written before play().
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, length, AudioTrack.MODE_STATIC);
        audioTrack.write(recording, 0, length);
        audioTrack.play();
    }

    /**
     * Stops the playback when the recording has been played and asks the user whether it could be
     * heard.
     */
    protected void scheduleStopPlayback() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopPlayback();
                // No question is asked once all tests have finished.
                if (Diagnostics.get().allTestsFinished)
                    return;
                resetGUIAfterCustomLayout();
                askUserFeedbackGoodOrBad(R.string.EXTERNAL_SPEAKER_Q, R.string.YES, R.string.NO);
            }
        }, nPlaybackDurationMsec + PLAYBACK_MARGIN_MSEC);
    }

    protected void stopPlayback() {
        if (audioTrack != null) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        restoreOriginalVolume();
    }

    private void restoreOriginalVolume() {
        if (nOriginalVolume < 0)
            return;
        AudioManager audioManager = (AudioManager) Diagnostics.get().ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nOriginalVolume, 0);
        nOriginalVolume = -1;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    /**
     * Releases all resources and deletes the recording.
     */
    @Override
    protected void cleanUp() {
        if (handler != null) {
            // Drops pending steps so no playback or question comes after cleanup.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        stopRecording();
        stopPlayback();
        if (Diagnostics.get() != null && Diagnostics.get().ctx != null)
            getRecordingFile().delete();
    }

    @Override
    protected void initializeTransientFields() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onNestedXMLElementStarted(String name, Attributes attributes) {
    }

    @Override
    protected void onNestedXMLElementEnded(String name) {
    }

    @Override
    public int getTestImgIconId() {
        return imgIconId;
    }

    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }
}

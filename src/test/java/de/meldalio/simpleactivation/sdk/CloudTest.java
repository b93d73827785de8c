package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.simpleactivation.sdk.di.RetrofitModule;
import de.meldalio.simpleactivation.sdk.server.CloudServer;
import de.meldalio.simpleactivation.sdk.ui.backup.BackupActivity;
import de.meldalio.simpleactivation.sdk.ui.cloud.CloudActivity;
import de.meldalio.simpleactivation.sdk.ui.cloud.DownloadFragment;
import de.meldalio.simpleactivation.sdk.ui.cloud.UploadFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud screen uploads a picked file through the SDK's cloud endpoint to the local cloud
 * backend and downloads it again from the list of the user's files; an upload the backend cannot
 * take is shown as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private static final String DEFAULT_API_URL = RetrofitModule.sApiUrl;

    private CloudServer server;

    @After
    public void tearDown() {
        RetrofitModule.sApiUrl = DEFAULT_API_URL;
        if (server != null) {
            server.close();
        }
        AppFlow.reset();
    }

    @Test
    public void fileIsUploadedAndDownloadedAgain() throws Exception {
        server = new CloudServer().start();
        RetrofitModule.sApiUrl = server.getBaseUrl();
        CloudActivity cloud = openCloud();
        byte[] bytes = "cloud note".getBytes(StandardCharsets.UTF_8);
        File note = new File(Environment.getExternalStorageDirectory(), "Documents/note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), bytes);

        upload(cloud, note);
        waitFor("upload answer", () -> uploadStatus(cloud).isShown());
        assertEquals(1, server.getFiles("TestUser2").size());
        assertArrayEquals(bytes, server.getFiles("TestUser2").get(0).bytes);
        assertEquals("note.txt", server.getFiles("TestUser2").get(0).originalFileName);
        assertTrue(uploadStatus(cloud).getText().toString(), uploadStatus(cloud).getText().toString().contains("note.txt"));

        cloud.getSupportFragmentManager().popBackStack();
        idle(0);
        cloud.findViewById(R.id.downloadButton).performClick();
        idle(0);
        assertTrue(fragment(cloud) instanceof DownloadFragment);
        RecyclerView list = cloud.findViewById(R.id.downloadList);
        waitFor("file list", () -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fileImage).performClick();
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "note.txt");
        waitFor("download", () -> downloaded.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void uploadTheBackendCannotTakeIsShownAsFailed() throws Exception {
        server = new CloudServer().start();
        RetrofitModule.sApiUrl = server.getBaseUrl();
        server.close(); // the backend is gone: the connection is refused
        CloudActivity cloud = openCloud();
        File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(note.toPath(), new byte[] {1});

        upload(cloud, note);
        waitFor("upload answer", () -> uploadStatus(cloud).isShown());
        assertEquals(cloud.getString(R.string.upload_failed), uploadStatus(cloud).getText().toString());
    }

    /** The cloud screen, started from the backup home the data-transfer tile leads to. */
    private static CloudActivity openCloud() {
        BackupActivity home = BackupFlowTest.openBackupHome();
        home.startActivity(new Intent(home, CloudActivity.class));
        return TransferFlow.start(CloudActivity.class);
    }

    /** Upload button, then the file picker answers with the file. */
    private static void upload(CloudActivity cloud, File file) {
        cloud.findViewById(R.id.uploadButton).performClick();
        idle(0);
        assertTrue(fragment(cloud) instanceof UploadFragment);
        cloud.findViewById(R.id.chooseFileButton).performClick();
        idle(0);
        Intent picker = shadowOf(cloud).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(cloud).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(0);
    }

    private static TextView uploadStatus(CloudActivity cloud) {
        return cloud.findViewById(R.id.uploadStatus);
    }

    private static Fragment fragment(CloudActivity cloud) {
        return cloud.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}

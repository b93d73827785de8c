/*
 * Shows two lists of recommended apps, one of apps already installed and one of apps not yet
 * installed, parsed from an XML document. When online, onCreate starts a background thread that
 * fetches the configured URL and pulls a link out of the reply after "target". It then starts a
 * DownloadFileTask that writes that link's content to an app-private file while a waiting popup is
 * shown. The screen is built by onResumeContinue, reached from onResume when no download is
 * pending, from the popup's skip button, or from the task's onPostExecute. It parses the fresh
 * download, else a previously downloaded non-empty file, else the bundled raw resource; the flags
 * useDownloadedFile and downloadBeforeOnResume carry this choice between the thread, the task and
 * the UI callbacks.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.io.XmlExtractor;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class TelekomRecommendedAppsActivity extends WTGActivity {

    private TextView txtMoreApps;
    /**
     * Set from the list sizes in initializeGui and read by hideRedundantViews.
     */
    private int numAppsDone = 0;
    private int numAppsNotYet = 0;
    /**
     * Both lists start empty, so the counts are zero if parsing throws before the lists are
     * replaced.
     */
    private ArrayList<RecommendedAppItem> recAppsInstalled = new ArrayList<>();
    private ArrayList<RecommendedAppItem> recAppsNotYet = new ArrayList<>();

    private String TAG = "RecommendedApps"; // max. 23 chars allowed
    /**
     * Starting URL, overwritten with the link extracted from its reply before the download starts.
     */
    private String link = App.get().sRecommendedAppsWebUrl;
    /**
     * Used instead when cutting the link out of the reply throws.
     */
    private String fallbackLink = "http://api.app-catalogue.example/recommendation/rss/v1.3/de/catalogue?max-depth=1&client-app=TopApps/Android&cat=taita_smartphonehilfe";
    /**
     * Bare name inside getFilesDir(), so openFileInput(sDownloadedFile) and the absolute path
     * built from it refer to the same file.
     */
    private String sDownloadedFile = "recommended_apps_downloaded.xht";
    private String sDownloadedFileAbsPath;
    private DownloadFileTask taskDownload = null;
    private File fileToDownload;
    /**
     * Set true only by a successful doInBackground; selects the source in fillRecAppItemsFromXML.
     */
    private boolean useDownloadedFile = false;
    /**
     * While true, onResume skips building the screen and leaves that to the task or the skip
     * button.
     */
    private boolean downloadBeforeOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Offline leaves both flags false, so onResume parses a previous download or the bundled
        // file.
        if (NetworkUtils.isOnline(this)) {
            // The request runs off the main thread because Android rejects network access on it.
            new Thread(() -> {
                try {
                    URL url = new URL(link);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.connect();

                    String packetReply = "";
                    // Any status other than 200 leaves the reply empty, which takes the error
                    // branch below.
                    if (conn.getResponseCode() == 200) {
                        packetReply = readFullyAsString(conn.getInputStream(), "UTF-8");
                    }
                    conn.disconnect();
                    Logger.dbg("Handyankauf", "reply: " + packetReply);
                    if (packetReply.isEmpty()) {
                        Logger.error("Teqcycle", "error:  No READ_PHONE_STATE permission given or network error");
                    } else if (packetReply.contains("target")) {
                        try {
                            // skip "target" and the characters up to the quoted link
                            String interestingPart = packetReply.substring(packetReply.indexOf("target") + 10);
                            // The link ends before the next single quote; e.g. a reply containing
                            // target = 'abc' gives 6 + 4 skipped characters and a link of abc.
                            link = interestingPart.substring(0, interestingPart.indexOf("'"));
                        } catch (Exception e) {
                            // indexOf returning -1 or an offset past the end makes substring
                            // throw, which lands here.
                            link = fallbackLink;
                        }
                        // Reset to false inside tryToAsynchDownloadXht once the task is started or
                        // fails to start.
                        downloadBeforeOnResume = true;
                        tryToAsynchDownloadXht();
                        showWaitingPopup();
                    }
                } catch (Throwable ex) {
                    // Any failure here, such as a bad URL or an I/O error, is only logged.
                    ex.printStackTrace();
                    Logger.error("Teqcycle", "error: " + ex);
                }
            }).start();
        } else {
            Logger.warn(TAG, "Device offline, can't download xht. Using local file from res/raw");
            useDownloadedFile = false;
            downloadBeforeOnResume = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!downloadBeforeOnResume) {
            onResumeContinue();
        }
    }

    /**
     * The user can hit "skip" and see the previously downloaded or the local xht.
     */
    private void showWaitingPopup() {
        DialogUtils.showDialog1(this,
                getString(R.string.PLEASE_WAIT),
                getString(R.string.TELEKOM_RECOMMENDED_APPS_LOADING),
                getString(R.string.SKIP),
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Closes the popup, cancels any running download and builds the screen
                        // from the previous or bundled file.
                        DialogUtils.dismiss();
				Logger.warn(TAG, "cancel xht-download");
				// a malformed link leaves no download task to cancel
				if (taskDownload != null) taskDownload.cancel(true);
				// Forcing false still lets a non-empty earlier download be used through the else
				// branch of fillRecAppItemsFromXML.
				useDownloadedFile = false;
				onResumeContinue();
                    }
                }, null,
                R.layout.progress_view);
    }

    private void tryToAsynchDownloadXht() {
        try {
            URL url = new URL(link);
            // Same location that openFileInput reads from later.
            sDownloadedFileAbsPath = getFilesDir() + "/" + sDownloadedFile;
            fileToDownload = new File(sDownloadedFileAbsPath);
            // An empty placeholder file counts as absent later, because that check tests for a
            // length above zero.
            if (!fileToDownload.exists()) {
                Logger.dbg(TAG, "creating new file  " + fileToDownload.getAbsolutePath());
                boolean success = fileToDownload.createNewFile();
                if (!success) Logger.error(TAG, "failed to create new file");
            }
            // The task overwrites fileToDownload and sets useDownloadedFile when it is done.
            taskDownload = new DownloadFileTask();
            taskDownload.execute(url);
        } catch (Exception e) {
            // A malformed link ends here, and taskDownload is not assigned.
            Logger.error(TAG, "xht-download failed. Using local file from res/raw.", e);
            useDownloadedFile = false;
        }
        // Cleared on both outcomes.
        downloadBeforeOnResume = false;
    }

    /**
     * Decodes the whole stream with the named charset; an unknown name throws
     * UnsupportedEncodingException, which is an IOException.
     */
    public String readFullyAsString(InputStream inputStream, String encoding) throws IOException {
        return readFully(inputStream).toString(encoding);
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1; the caller closes
     * the stream.
     */
    private ByteArrayOutputStream readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos;
    }

    /**
     * Calls setContentView, so it must run on the UI thread; each call rebuilds the whole layout.
     */
    private void onResumeContinue() {
        fillRecAppItemsFromXML();
        initializeGui();
    }

    private void fillRecAppItemsFromXML() {
        try {
            XmlExtractor xmlExt = new XmlExtractor(this);
            InputStream in = null;
            if (useDownloadedFile) {
                Logger.dbg(TAG, "initialise parsing of downloaded file");
                in = openFileInput(sDownloadedFile);
            } else {
                // check if there is a previously downloaded app-xht, else use local xht
                // (a failed first download leaves an empty file behind)
                sDownloadedFileAbsPath = getFilesDir() + "/" + sDownloadedFile;
                File testFile = new File(sDownloadedFileAbsPath);
                // length() is 0 both for a missing file and for an empty placeholder, so both
                // cases fall back to the bundled resource.
                boolean fileExists = testFile.length() > 0;
                if (fileExists) {
                    try {
                        Logger.dbg(TAG, "initialise parsing of previously downloaded file");
                        in = openFileInput(sDownloadedFile);
                    } catch (Exception e) {
                        // file cannot be opened? use local xht instead
                        Logger.dbg(TAG, "Failed to open previously downloaded file. Initialise parsing of local file");
                        in = getResources().openRawResource(R.raw.recommended_apps);
                    }
                } else {
                    Logger.dbg(TAG, "initialise parsing of local file");
                    in = getResources().openRawResource(R.raw.recommended_apps);
                }
            }
            // XmlExtractor consumes the stream and exposes the two lists taken below.
            xmlExt.fillListsOfRecApps(in);
            recAppsInstalled = xmlExt.getRecAppsInstalled();
            recAppsNotYet = xmlExt.getRecAppsNotYet();

        } catch (Exception e) {
            Logger.error(TAG, "Error while parsing XML", e);
            e.printStackTrace();
            // finish() only schedules closing; the caller still runs initializeGui with the lists
            // held at that point.
            finish();
        }
    }

    private void initializeGui() {
        // get counts
        numAppsDone = recAppsInstalled.size();
        // The counts decide in hideRedundantViews which headers and the divider stay visible.
        numAppsNotYet = recAppsNotYet.size();
        Logger.dbg(TAG, "numAppsDone = " + numAppsDone);
        Logger.dbg(TAG, "recAppsNotYet = " + recAppsNotYet);

        // set layout
        setContentView(R.layout.telekom_recommended_apps_two_lists);
        setUpActionBar(false, getString(R.string.OTHER_TELEKOM_APPS));
        GUIUtils.setUpActionBarBackButtonClickListener(this, null);

        txtMoreApps = findViewById(R.id.tvw_appstodo);

        // Must come after txtMoreApps is found and before hideRedundantViews; e.g. offline with no
        // pending apps, the label is first made VISIBLE, then GONE.
        checkIfDeviceOnline();
        hideRedundantViews();
        fillListItems();
        setUpToolbarAboutIcon(false, false);
    }

    /**
     * Show different message depending on internet availability.
     */
    private void checkIfDeviceOnline() {
        boolean online = NetworkUtils.isOnline(this);
        if (online) {
            txtMoreApps.setText(R.string.TELEKOM_RECOMMENDED_APPS_NOT_YET);
        } else {
            txtMoreApps.setVisibility(View.VISIBLE);
            txtMoreApps.setText(R.string.TELEKOM_RECOMMENDED_APPS_NEED_INTERNET);
        }
    }

    private void hideRedundantViews() {
        // The divider between the lists is hidden if either list is empty.
        if (numAppsDone == 0) {
            findViewById(R.id.horizontalDividingBar).setVisibility(View.GONE);
            findViewById(R.id.tvw_appsdone).setVisibility(View.GONE);
        }
        if (numAppsNotYet == 0) {
            txtMoreApps.setVisibility(View.GONE);
            findViewById(R.id.horizontalDividingBar).setVisibility(View.GONE);
        }
    }

    /**
     * Fill LinearLayouts with items.
     *
     * @param list      list of items
     * @param sourceArr source array for items
     */
    private void addItemsToList(LinearLayout list, ArrayList<RecommendedAppItem> sourceArr) {
        View itemView;
        // i counts added items; when it reaches the list size, the current view is the last one.
        int i = 0;
        for (RecommendedAppItem item : sourceArr) {
            Logger.info(TAG, "adding item to list: " + item.sAppTitle);
            itemView = item.getView(0);
            list.addView(itemView);

            // hide item separator of last list entry
            i++;
            if (i == sourceArr.size()) {
                Logger.verb(TAG, "hiding divider of last list entry");
                itemView.findViewById(R.id.txt_bottom_list_separator).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fill Apps.
     */
    private void fillListItems() {
        // The not-yet-installed list is filled first, then the installed one.
        addItemsToList((LinearLayout) findViewById(R.id.list_recommended_apps_notyet), recAppsNotYet);
        addItemsToList((LinearLayout) findViewById(R.id.list_recommended_apps_done), recAppsInstalled);

        GUIUtils.applyFontsToActivity(this);
    }

    /**
     * downloads the xht-sites of the recommended apps.
     */
    class DownloadFileTask extends AsyncTask<URL, Void, Boolean> {
        private BufferedInputStream bis;
        private InputStream is;
        private FileOutputStream fos;
        /**
         * Kept so the failure can be logged in onPostExecute on the UI thread.
         */
        private Exception exception;

        @Override
        protected Boolean doInBackground(URL... params) {
            try {
                URL url = params[0];
                long start = System.currentTimeMillis();
                Logger.dbg(TAG, "download url:" + url);
                Logger.dbg(TAG, "download file name:" + sDownloadedFileAbsPath);
                is = ((HttpURLConnection) url.openConnection()).getInputStream();
                bis = new BufferedInputStream(is);

                ByteArrayOutputStream baos = readFully(is);
                // Replaces the contents of the placeholder created in tryToAsynchDownloadXht.
                fos = new FileOutputStream(fileToDownload);
                fos.write(baos.toByteArray());
                long finish = System.currentTimeMillis();
                // Integer division, so 1500 ms is logged as 1 sec.
                Logger.dbg(TAG, "download ready in" + (finish - start) / 1000 + " sec");
                // Read afterwards on the UI thread by fillRecAppItemsFromXML.
                useDownloadedFile = true;
                return true;
            } catch (Exception e) {
                exception = e;
                useDownloadedFile = false;
                return false;
            } finally {
                // Closes whichever streams were opened, after both success and failure.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // exception is set only on the failure path of doInBackground.
            if (exception != null) {
                Logger.error(TAG, "Error while downloading:", exception);
            }
            if (success) {
                Logger.dbg(TAG, "download success");
            } else {
                Logger.dbg(TAG, "download failure");
            }
            // Closes the waiting popup, then builds the screen from the source selected by
            // useDownloadedFile.
            DialogUtils.dismiss();
            onResumeContinue();
        }
    }


}

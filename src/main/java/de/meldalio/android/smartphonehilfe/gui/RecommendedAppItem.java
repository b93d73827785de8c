/*
 * Holds one recommended app's texts, store link, icon address and package name, and builds its
 * list row. getView inflates a row, fills in the title and description, and shows an icon. The
 * icon comes from the package manager when the package is installed, or is downloaded on a
 * background task when the device is online. initClickListener has to be called before getView,
 * because getView attaches whatever onClickListener holds at that moment. That listener launches
 * the installed app, opens its store page when online, or shows the long description in a dialog
 * when offline.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * Class represents an item in the list, which cites a recommended app.
 */
public class RecommendedAppItem {

  private String TAG = "Recommended App item";
  /**
   * Serves as the context for launching activities, checking the network and showing dialogs. The
   * offline dialog casts it to AppCompatActivity, so that path needs such an activity.
   */
  private Activity gui = null; // need GUI-Activity to show diag messages

  public String sAppTitle;
  public String sAppDescription;
  public String sAppDescriptionLong;

  public String sLinkGooglePlay;
  public String sAppIconUrl;
  public String sPackageName;

  public View.OnClickListener onClickListener;
  public void initClickListener() {
    // Install state and connectivity are checked at click time, not when the listener is built, so
    // a click reflects installs made after the row was created.
    this.onClickListener = view -> {
      if (OSUtils.isApplicationInstalled(sPackageName)) {
        Logger.dbg(TAG, "already installed: " + sPackageName);
        tryToStartInstalledApp(sPackageName);
      } else {
        if (NetworkUtils.isOnline(gui)) {
          Logger.dbg(TAG, "opening not installed app in GooglePlay: " + sPackageName);
          openMarketAppPage(sPackageName);
        } else {
          Logger.warn(TAG, "app not installed, device is offline");
          DialogUtils.showDialog1((AppCompatActivity)gui,
              sAppTitle,
              sAppDescriptionLong,
              App.get().getString(R.string.OK),
              new RecommendedAppDismissCallback(this), null, 0);
        }
      }
    };
  }


  public RecommendedAppItem(Activity gui) {
    this.gui = gui;
  }

  /**
   * Only copies the fields; initClickListener still has to be called separately.
   */
  public RecommendedAppItem(Activity gui,
                            String sAppTitle, String sAppDescription, String sAppDescriptionLong,
                            final String sLinkGooglePlay, final String sAppIconUrl, String sPackageName) {
    this.gui = gui;
    this.sAppTitle = sAppTitle;
    this.sAppDescription = sAppDescription;
    this.sAppDescriptionLong = sAppDescriptionLong;
    this.sLinkGooglePlay = sLinkGooglePlay;
    this.sAppIconUrl = sAppIconUrl;
    this.sPackageName = sPackageName;
  }


  private void tryToStartInstalledApp(String strApkPkgName) {

    try {

      // getLaunchIntentForPackage gives null when the package has no launchable entry, and the
      // catch below turns the resulting NullPointerException into a short toast.
      Intent newIntent = gui.getPackageManager().getLaunchIntentForPackage(strApkPkgName);
      gui.startActivity(newIntent);
    }
    catch (NullPointerException npe) {
      Toast.makeText(gui, // context
          "The app might have been uninstalled. Please try again later", // text
          Toast.LENGTH_SHORT).show(); // duration
    }

  }

  // opens Market GooglePlay app page, given by packageName, to offer to download &
  // install this app
  private void openMarketAppPage(String packageName) {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The market scheme is handled by an installed store app. If none can handle it, startActivity
    // throws and the error popup is shown instead.
    intent.setData(Uri.parse("market://details?id=" + packageName));

    try {
      gui.startActivity(intent);
    } catch (Exception e) {
      GUIUtils.showPopupError(gui, gui.getString(R.string.ERROR_NO_MARKET_APP));
    }
  }


  public void printFields() {

    Logger.verb(TAG, "sAppTitle = " + sAppTitle);
    Logger.verb(TAG, "sAppDescription = " + sAppDescription);
    Logger.verb(TAG, "sLinkGooglePlay = " + sLinkGooglePlay);
    Logger.verb(TAG, "sAppIconUrl = " + sAppIconUrl);
    Logger.verb(TAG, "sPackageName = " + sPackageName);
  }


  public View getView(int position )
  {
    View listItem;

    // use custom layout we defined
    listItem = ((LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        .inflate(R.layout.app_list_item_with_desc, null);

    ViewHolder holder = new ViewHolder();

    holder.imgAppIcon = listItem.findViewById(R.id.img_installed_app_icon);
    holder.wbAppIcon = listItem.findViewById(R.id.webview_app_notyet);
    holder.txtAppTitle = listItem.findViewById(R.id.txt_app_title);
    holder.txtAppDescription = listItem.findViewById(R.id.txt_app_desc);

    fillTextViews(holder, listItem);

    // The tag is set before showAppIcon, which reads the holder back from it.
    listItem.setTag(holder);

    // extra function to show App icon, for installed and not-yet-installed apps
    showAppIcon((ViewHolder)listItem.getTag(), listItem);


    // set other click listeners
    listItem.setOnClickListener(onClickListener);

    return listItem;
  }

  private void fillTextViews(ViewHolder holder, View listItem) {

    // fill-in TEXT-info
    holder.txtAppTitle.setText(sAppTitle);
    holder.txtAppDescription.setText(sAppDescription);
  }


  private void showAppIcon(ViewHolder holder, View listItem) {

    // There are three cases: installed apps use the package manager icon, uninstalled apps use a
    // downloaded image when online, and offline they keep the layout's default image.
    if (OSUtils.isApplicationInstalled(sPackageName)) {

      // app is installed - try to read app-icon from package manager
      try {
        Drawable appIcon = OSUtils.getApplicationIcon(sPackageName);
        holder.imgAppIcon.setImageDrawable(appIcon);
        // The web view slot is hidden on every successful path, leaving the image view alone to
        // show the icon.
        holder.wbAppIcon.setVisibility(View.GONE);
        Logger.dbg(TAG, "showed icon for installed app: " + sAppTitle);

      } catch (Exception e) {
        // If reading the icon fails, the web view stays visible and the image view keeps its
        // default.
        Logger.error(TAG, "couldn't show icon for installed app: " + sAppTitle);
        e.printStackTrace();
      }
    } else {
      // app is not-yet installed - with internet, show icon by downloading image
      if (NetworkUtils.isOnline(gui)) {
        holder.wbAppIcon.setVisibility(View.GONE);
        loadImageByTask(holder.imgAppIcon);
        Logger.dbg(TAG, "showed icon for notyet app: " + sAppTitle);

      }
      // offline: only hide the web icon
      else {
        holder.wbAppIcon.setVisibility(View.GONE);
        Logger.dbg(TAG, "showed offline icon for notyet app: " + sAppTitle);

      }
    }
  }


  private void loadImageByTask(ImageView imgAppIcon) {

    // The download runs on a background AsyncTask, and the bitmap is applied on the UI thread in
    // onPostExecute.
    DownloadImageTask task = new DownloadImageTask(imgAppIcon);
    task.execute(sAppIconUrl);
  }


  private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
      this.bmImage = bmImage;
    }

    protected Bitmap doInBackground(String... urls) {
      String urldisplay = urls[0];
      Bitmap mIcon11 = null;
      // try-with-resources closes the stream. An undecodable stream or any exception leaves the
      // result null.
      try (InputStream in = new URL(urldisplay).openStream()) {
        mIcon11 = BitmapFactory.decodeStream(in);
      } catch (Exception e) {
        Log.e("Error", e.getMessage());
        e.printStackTrace();
      }
      return mIcon11;
    }

    protected void onPostExecute(Bitmap result) {
      // A null result leaves the image view showing what it already had.
      if (result != null) {
        bmImage.setImageBitmap(result);
      }
    }
  }

  /**
   * Caches the row's views; it is stored as the row tag and read back by showAppIcon.
   */
  private class ViewHolder {
    ImageView imgAppIcon;
    WebView wbAppIcon;

    TextView txtAppTitle;
    TextView txtAppDescription;
  }

}

/*
 * Writes an HTML test report to a private app file and shows its progress through the Diagnostics
 * listener. onPreExecute builds the file name from the current time and the test-group or custom
 * title, then opens a progress dialog. doInBackground writes the document head, with styles read
 * from a raw resource, and then one block per test with its result message, its evaluation text
 * and the outcome of any matching solution. It publishes progress between these steps.
 * onPostExecute turns the returned exception, or its absence, into an error or success message;
 * onCancelled deletes the file and notifies OnCompletedListener.
 */
package de.melverel.diagnostics.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.io.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class to write a test report asynchronously
 */

public class TaskWriteTestReport extends AsyncTask<Activity, Integer, Exception> {

    /**
     * Every report file name starts with this prefix, followed by the epoch milliseconds, a dot,
     * the title and ".html".
     */
    public static final String REPORT_FILE_PREFIX = "Report_";
    private final String TAG = "Diagnostics Demo - TaskWriteReport";

    private String fileName;
    
    private final OnCompletedListener onCompletedListener;
    /**
     * Last progress value published. It persists across publishProgressAndSleep calls, so each
     * call only advances from where the previous call stopped and the bar never moves backwards.
     */
    private int nProgressBarLastValue = 0;    
    
    /**
     * Closes the label cell of a neutral row and opens the value cell at half width. Hardware and
     * OS rows append the value after it and close with "</td></tr>".
     */
    private static final String TD2 = "</td><td width=\"50%\" colspan=3 valign=top style='width:50%'>";	
	private static final String ROW_NOT_RUN_NOT_SELECTED = "\n\t\t\t<tr class=\"diagnostics_not_run_not_selected\"><td>";
	private static final String ROW_SKIPPED = "\n\t\t\t<tr class=\"diagnostics_skipped\"><td>";
	private static final String ROW_RESULT_IMPOSSIBLE = "\n\t\t\t<tr class=\"diagnostics_result_impossible\"><td>";
	private static final String ROW_OK = "\n\t\t\t<tr class=\"diagnostics_ok\"><td>";
	private static final String ROW_WARNING = "\n\t\t\t<tr class=\"diagnostics_warning\"><td>";
	private static final String ROW_PROBLEM = "\n\t\t\t<tr class=\"diagnostics_problem\"><td>";
	private static final String ROW_CONFIG_ERROR = "\n\t\t\t<tr class=\"diagnostics_config_error\"><td>";
	private static final String ROW_NEUTRAL = "\n\t\t\t<tr class=\"diagnostics_neutral\"><td>";
	/**
	 * Opens an unstyled row and goes straight to a half-width cell, so the label text that follows
	 * lands in that cell.
	 */
	private static final String ROW_NEUTRAL_HEADER = "\n\t\t\t<tr>\n" + TD2;
	
	/**
	 * Failed, partial and skipped fixes all share the problem style; only a full success uses the
	 * ok style.
	 */
	private static final String CELL_FIX_FAIL = "<td class=\"diagnostics_problem\">";
	private static final String CELL_FIX_PARTIAL_SUCCESS = "<td class=\"diagnostics_problem\">";
	private static final String CELL_FIX_SKIPPED = "<td class=\"diagnostics_problem\">";
	private static final String CELL_FIX_SUCCESS = "<td class=\"diagnostics_ok\">";
	
	private static final String TABLE_TAG = "\n\t\t<table class=MsoNormalTable border=0 cellspacing=0 cellpadding=10 width=\"101%\" style='width:101.48%;border-collapse:collapse'>\n\n";
	private static final String TABLE_TAG_NO_PADDING = "\n\t\t<table class=MsoNormalTable border=0 cellspacing=0 cellpadding=5 width=\"101%\" style='width:101.48%;border-collapse:collapse'>\n\n";
	
	/**
	 * Public and read when the title is needed. To affect the file name it must be set before
	 * execute, since onPreExecute reads it.
	 */
	public String customTitle;

    
	/**
	 * Precedence: with no current test group the success string is used and customTitle is
	 * ignored; otherwise customTitle wins over the group's running title.
	 */
	private String getTestGroupOrCustomTitle() {
		String sRet = "";
		if (Diagnostics.get().getCurrentTestGroup() == null) {
			sRet = Diagnostics.get().ctx.getString(R.string.TESTS_RESULTS_SUCCESS);
		} else {
			if (customTitle == null){
				sRet = Diagnostics.get().getCurrentTestGroup().getTitleWhileRunning();
			} else {
				sRet = customTitle;
			}
		}
		return sRet;
	}

    public TaskWriteTestReport(OnCompletedListener onCompletedListener) {
        this.onCompletedListener = onCompletedListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The millisecond timestamp keeps names apart between runs. The title is embedded as
        // returned, e.g. "Report_<millis>.<title>.html".
        fileName = REPORT_FILE_PREFIX + System.currentTimeMillis() + "." + getTestGroupOrCustomTitle() + ".html";

        // The dialog and the progress reset happen only when Diagnostics and its listener exist;
        // later callbacks use the listener without this check.
        if (Diagnostics.get() != null && Diagnostics.get().listener != null) {
            Diagnostics.get().listener.onMessageToListener(
                    null, 426, DiagMessageType.PROGRESSBAR,
                    Diagnostics.get().ctx.getString(R.string.PLEASE_WAIT),
                    Diagnostics.get().ctx.getString(R.string.REPORT_PROGRESS_MESSAGE),
                    Diagnostics.get().ctx.getString(R.string.SKIP), "", 0);
            // Resets the shared progress value so a new run starts the bar from zero.
            nProgressBarLastValue = 0;
        }
    }

    @Override
    protected Exception doInBackground(Activity... params) {
        try {
            // A null return tells onPostExecute that the report was written.
            writeReport();
            return null;

        } catch (Exception e) {
            Logger.error(TAG, "Error: --->: " + e, e);
            // The exception is returned rather than thrown, so it reaches onPostExecute on the UI
            // thread and becomes an error message.
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the current value and values[1] the maximum, in the order
        // publishProgressAndSleep passes them; both are sent as strings.
        Diagnostics.get().listener.onMessageToListener(null, Diagnostics.MSG_ID_PROGRESSBAR_UPDATE_TEST_REPORT, DiagMessageType.PROGRESSBARUPDATE, "", "", String.valueOf(values[0]), String.valueOf(values[1]), 0);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Removes the partly written file. fileName is null only if onPreExecute never ran.
        if (fileName != null) {
            Diagnostics.get().ctx.deleteFile(fileName);
        }
        // In the shown code this is the only place the completion listener is called; normal
        // completion goes through onPostExecute instead.
        onCompletedListener.onCompleted();
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        // The $ERROR placeholder in the error text is replaced with the exception's toString and
        // its message on separate lines.
        if (e != null) {
            Logger.error("Diagnostics Demo - TaskWriteReport", Log.getStackTraceString(e));
            Diagnostics.get().listener.onMessageToListener(null,
                    324, DiagMessageType.ERROR, Diagnostics.get().ctx.getString(R.string.ERROR),
                    Diagnostics.get().ctx.getString(R.string.REPORT_CREATION_ERROR_MESAGE).replace("$ERROR", e.toString() + "\n" + e.getMessage()), Diagnostics.get().ctx.getString(R.string.CLOSE), "",
                    Diagnostics.img_status_problem);
        } else {
            // On success a yes/no message offers a close button and a test-history button.
            Diagnostics.get().listener.onMessageToListener(null,
                    325, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.REPORT_SAVED_HEADER),
                    Diagnostics.get().ctx.getString(R.string.REPORT_SAVED_MESSAGE), Diagnostics.get().ctx.getString(R.string.CLOSE),
                    Diagnostics.get().ctx.getString(R.string.TEST_HISTORY), Diagnostics.img_status_ok);
        }
    }                  


   
    /**
     * Creates *.html report file:
     *
     * @throws Exception
     */
    private void writeReport() throws Exception {
       
    	// Opens the file by name in the app's private internal storage, replacing any file of the
    	// same name; this is the file onCancelled deletes.
    	FileOutputStream fOut = Diagnostics.get().ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
        OutputStreamWriter osw = new OutputStreamWriter(fOut);
        Writer myOutWriter = new BufferedWriter(osw);

        try {
            writeReportHTML(myOutWriter);

            // Flushing and closing the buffered writer pushes the buffered HTML through the
            // OutputStreamWriter before the stream itself is closed.
            myOutWriter.flush();
            myOutWriter.close();
        } finally {
            // Runs even when writing throws, so the file stream is released; the exception still
            // propagates to doInBackground.
            fOut.close();
        }
    }
  
  

	/**
     * Creates an html report containing the header & the styles
     * and the tests with their results.
     *
     * @param myOutWriter the html file writer
     * @throws Exception
     */
    private void writeReportHTML(Writer myOutWriter) throws Exception {
    	
    	
    	// Progress is expressed in percent of this maximum; the steps below are 0, 5, 15, 25, 40,
    	// 70 and 100, and the bar only animates between them.
    	int nProgressBarMax = 100;
        int nProgressBarCurrent = 0;

        // With the shared value reset to 0 this call publishes nothing; it only fixes the starting
        // point.
        publishProgressAndSleep(nProgressBarCurrent, nProgressBarMax);

        /* HEADER and STYLES */
        writeHeaderAndStyles(myOutWriter);

        // increase the progressbar
        nProgressBarCurrent = nProgressBarMax * 5 / 100;
        publishProgressAndSleep(nProgressBarCurrent, nProgressBarMax);

        // increase the progressbar
        nProgressBarCurrent = nProgressBarMax * 15 / 100;
        publishProgressAndSleep(nProgressBarCurrent, nProgressBarMax);

        // increase the progressbar
        nProgressBarCurrent = nProgressBarMax * 25 / 100;
        // Example: coming from 15, this publishes 16 through 25, which is ten updates taking about
        // 50 ms.
        publishProgressAndSleep(nProgressBarCurrent, nProgressBarMax);

        /* TESTS and their results */
        writeTestsResultsHTML(myOutWriter);

        // increase the progressbar
        nProgressBarCurrent = nProgressBarMax * 40 / 100;
        publishProgressAndSleep(nProgressBarCurrent, nProgressBarMax);

        // increase the progressbar
        nProgressBarCurrent = nProgressBarMax * 70 / 100;
        publishProgressAndSleep(nProgressBarCurrent, nProgressBarMax);

        // increase the progressbar
        nProgressBarCurrent = nProgressBarMax;
        // Setting the value to the maximum makes the last call publish every remaining step up to
        // 100.
        publishProgressAndSleep(nProgressBarCurrent, nProgressBarMax);

        // Closes the body and the document opened in writeHeaderAndStyles.
        myOutWriter.append("\n" + "<br><br>" + "</body>\n" + "</html>");
    }
    
  
	private void publishProgressAndSleep(int nProgressBarCurrent,
			int nProgressBarMax) {
		// Step size per update is one percent of the maximum, but at least 1. With a maximum of
		// 100 each update moves the bar by exactly 1.
		int nProgressBarPortion = Math.max(1, nProgressBarMax / 100);
		// Publishes one step at a time until the target is reached. A step may overshoot the
		// target if it is not a multiple of the portion.
		while (nProgressBarLastValue < nProgressBarCurrent) {
			nProgressBarLastValue += nProgressBarPortion;
			publishProgress(nProgressBarLastValue, nProgressBarMax);
			try {
				// Each step pauses 5 ms, so a full run from 0 to 100 adds about 500 ms of visible
				// animation to the report.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt is only printed; the loop keeps stepping and sleeping.
				e.printStackTrace();
			}
		}
	}
    
    

	private void writeHeaderAndStyles(Writer myOutWriter) throws Exception {
		// Head section: doctype, UTF-8 meta tag and the localized title, followed by the style
		// block.
		myOutWriter.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 4.01//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
		myOutWriter.append("\n" + "<html>");
		myOutWriter.append("\n\t" + "<head>");
		myOutWriter.append("\n\t\t" + "<meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">");
		myOutWriter.append("\n\t\t" + "<title>").append(Diagnostics.get().ctx.getString(R.string.REPORT_TITLE_DIAGNOSTICS)).append("</title>");

		// The styles are appended raw inside <head>, so the resource must hold markup that is
		// valid there, such as a style element.
		writeHtmlStylesFromFile(myOutWriter);

		myOutWriter.append("\n\t" + "</head>");
		myOutWriter.append("\n\t" + "<body lang=DE>");
		
		// Opens the wrapper div that sets the base font, size and left padding for all following
		// report content.
		myOutWriter.append("\n" + "\t" + "<div style=\"font-family: Tele-GroteskNor, Helvetica, sans-serif; font-size:10.0pt; padding-left: 8px\"> ");
	}
    
    /**
     * Writes the heading block: image, application label, a label or version line, an optional
     * order number, and the title with today's date.
     */
    private void writeHeadingAndDate(Writer myOutWriter) throws Exception {
    	
    	myOutWriter.append("\n\n<div style=\"font-size:12.0pt;\">");
        
    	// fall back to the image from the assets
	    String sImagePath = Diagnostics.get().ctx.getString(R.string.diagTestReportImg);
	    // An empty resource string falls back to the bundled asset image.
	    if (sImagePath.isEmpty()){
	    	sImagePath = "file:///android_asset/icon_test_report.png";
	    }
	    
        myOutWriter.append("<img style=\"padding-right: 10px; width: 48px; height: 48px; float: left;\" src=\"" + sImagePath + "\" hspace=\"0\" vspace=\"10\">");
  
		// The application label is taken from the package manager, not from a string resource.
		myOutWriter.append("<span style=\"padding-top: 48px;\">" + Diagnostics.get().ctx.getApplicationInfo().loadLabel(Diagnostics.get().ctx.getPackageManager()));
		myOutWriter.append("</span>" + "<br>" + "\n\n");
		
		myOutWriter.append("<div style=\"padding-top: 4px;\">");
		// The package name decides the content of this line: without the fixed substring a plain
		// report label is shown, with it a version string.
		if (Diagnostics.get().ctx.getPackageName().contains("telekom.android") == false) {
			myOutWriter.append(Diagnostics.get().ctx.getString(R.string.LABEL_TEST_REPORT));
		} else {
			 // The date in brackets is formatted from a fixed millisecond constant, not from the
			 // current time; "kk" gives the hour as 1 to 24.
			 myOutWriter.append(Diagnostics.get().ctx.getString(R.string.VERSION) + ": " +Diagnostics.get(). ctx.getString((R.string.VERSION_NAME)) + " (" + DateFormat.format("yyyyMMddkkmmss", 1583850484637L) + ")");
		}
		
		myOutWriter.append("</div>");
		
		
		// The same package-name check adds the order-number heading only for packages without the
		// substring.
		if (Diagnostics.get().ctx.getPackageName().contains("telekom.android") == false) {
			myOutWriter.append("<br>" + "\n\n");
			myOutWriter.append("<h2>").append(Diagnostics.get().ctx.getString(R.string.REPORT_ORDER_NUMBER));
			myOutWriter.append(" ").append(Diagnostics.get().getOrderNumber()).append("</h2>\n\n");
		}
		
		// The heading pairs the same title used in the file name with the date from getTestDate.
		myOutWriter.append("<h2>").append(getTestGroupOrCustomTitle());
		myOutWriter.append(": ").append(getTestDate()).append("</h2>\n\n");//Heading: title, date
    }

    
    @SuppressLint("SimpleDateFormat")
    private String getTestDate() {
        /* date format: */ SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Date dateDate = new Date(System.currentTimeMillis());
        String snDate = dateFormat.format(dateDate);

        return snDate;
    }
   
 
    private void writeHtmlStylesFromFile(Writer myOutWriter) throws Exception {

        // The whole resource is read into memory before anything is appended.
        String sStyles = getHtmlStylesFromFile();

        myOutWriter.append(sStyles);

    }
    
	private String getHtmlStylesFromFile() throws Exception {
		Resources myResources = Diagnostics.get().ctx.getResources();
		// Reads the raw resource bundled with the app.
		InputStream myInputStream = myResources.openRawResource(R.raw.styles_for_test_report);
		ByteArrayOutputStream stringOutputStream = new ByteArrayOutputStream();

		// Copies the stream one byte at a time until read returns -1.
		int i = myInputStream.read();
		while (i != -1) {
			stringOutputStream.write(i);
			i = myInputStream.read();
		}

		myInputStream.close();

		// The bytes are decoded with the platform default charset.
		return stringOutputStream.toString();
	}

    /**
     * Writes tests and their results (a. `result message`,
     * b. 'evaluation' results and
     * c. 'optimisations' results) to a receiver.
     *
     * @param myOutWriter the html file writer
     * @throws Exception
     */
    private void writeTestsResultsHTML(Writer myOutWriter) throws Exception {

	
        // ".html", ".htm": mind content of <td>; if it is included in <td> you must specify <br /> than \n; otherwise you don't need <br />
        String[] saTable = {
                "\n\t\t\t<tr class=\"diagnostics_not_run_not_selected\"><td>",
                "\n\t\t\t<tr class=\"diagnostics_skipped\"><td>",
                "\n\t\t\t<tr class=\"diagnostics_skipped\"><td>",
                "\n\t\t\t<tr class=\"diagnostics_result_impossible\"><td>",
                "\n\t\t\t<tr class=\"diagnostics_ok\"><td>",
                "\n\t\t\t<tr class=\"diagnostics_warning\"><td>",
                "\n\t\t\t<tr class=\"diagnostics_problem\"><td>",
                "\n\t\t\t<tr class=\"diagnostics_config_error\"><td>",
        };
        
        // Parallel to saTable: the same evaluation index picks the row class and the evaluation
        // text. Indexes 0 to 2 all read as skipped, and only 0 uses the not-run row class.
        String[] recEvaluationResultsHTML = {
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_SKIPPED),
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_SKIPPED),
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_SKIPPED),
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_RESULT_IMPOSSIBLE),
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_OK),
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_WARNING),
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_PROBLEM),
                Diagnostics.get().ctx.getString(R.string.REPORT_TEST_CONFIG_ERROR),
        };

        Solution objProposedSolution = null;
        int nResultEvaluation = 0;
        String sResultMessage = "";
        int nSolutionResult = 0;
        // One block per test in the order of Diagnostics.get().tests; an empty list yields no test
        // blocks at all.
        for (Test test : Diagnostics.get().tests) {
        	

            /* title */
            nResultEvaluation = test.getResultEvaluation();
            // A null message becomes a single space, so the details cell is never left with a
            // literal "null".
            sResultMessage = test.getResultMessage();
            if (sResultMessage == null) {
                sResultMessage = " ";
            }
            
            // Windows and Unix line breaks both become <br />, because plain newlines would be
            // collapsed in HTML.
            sResultMessage = sResultMessage.replaceAll("(\r\n|\n)", "<br />");
            
            Logger.dbg(TAG, test.getTitle() + " nResultEvaluation = " + nResultEvaluation);
            Logger.dbg(TAG, test.getTitle() + " sResultMessage = " + sResultMessage);
            
            // The evaluation value indexes both 8-entry arrays, so it must lie between 0 and 7.
            // Any other value throws, ending the report through the error path.
            myOutWriter.append("<div><h3>").append(saTable[nResultEvaluation]).append(test.getTitle()).append("</h3></div>");

            /* result details */
           	myOutWriter.append("<p></p><div>" ).append(Diagnostics.get().ctx.getString(R.string.REPORT_TEST_RESULTDETAILS)).append("</div>");
            
           	myOutWriter.append("<td>").append(sResultMessage).append("</td>");

            
            /* evaluation */
            myOutWriter.append("<p></p><div>").append(Diagnostics.get().ctx.getString(R.string.REPORT_TEST_EVALUATION)).append("</div>");
            myOutWriter.append("<div>").append(recEvaluationResultsHTML[nResultEvaluation]).append("</div>");

            /* optimisation */
            objProposedSolution = null;
            // Looks for a solution whose description equals that of the test's proposed solution.
            // A test without a proposed solution never matches.
            if (Diagnostics.get().solutions != null) {
                for (int nSolutionsLoop = 0; nSolutionsLoop < Diagnostics.get().solutions.size(); nSolutionsLoop++) {
                    if (test.getProposedSolution() != null) {
                        // The first solution with an equal description wins; later duplicates are
                        // ignored.
                        if (Diagnostics.get().solutions.get(nSolutionsLoop).getDesription().equals(test.getProposedSolution().getDesription())) {
                            objProposedSolution = Diagnostics.get().solutions.get(nSolutionsLoop);
                            break;
                        }
                    }
                }
            }            
            
            // With no match an empty div keeps the block structure the same as for a test with a
            // fix.
            if (objProposedSolution == null) {
                myOutWriter.append("<div>" + "</div>");
            } else {
                myOutWriter.append("<div>").append("<h3>").append(Diagnostics.get().ctx.getString(R.string.REPORT_TEST_OPTIMISATION)).append("</h3>").append("</div>");

                // Result codes: 1 success, 2 skipped, 3 partial success, and any other value is
                // treated as failed.
                nSolutionResult = objProposedSolution.getSolutionResult();
                
                // 1: success, 2: skipped, 3: partial success, else: failed
                myOutWriter.append("<div>");
                // Each branch writes the solution description and then a localized outcome text,
                // both under the style chosen for that outcome.
                if (nSolutionResult == 1) {                	
                    myOutWriter.append(CELL_FIX_SUCCESS).append(objProposedSolution.getDesription()).append("</div>");
                    myOutWriter.append("<div>");
                    myOutWriter.append(CELL_FIX_SUCCESS).append(Diagnostics.get().ctx.getString(R.string.REPORT_FIX_SUCCESS)).append("</div>");
                } else if (nSolutionResult == 2) {                	
                    myOutWriter.append(CELL_FIX_SKIPPED).append(objProposedSolution.getDesription()).append("</div>");
                    myOutWriter.append("<div>");
                    myOutWriter.append(CELL_FIX_SKIPPED).append(Diagnostics.get().ctx.getString(R.string.REPORT_FIX_SKIPPED)).append("</div>");
                } else if (nSolutionResult == 3) {                	
                        myOutWriter.append(CELL_FIX_PARTIAL_SUCCESS).append(objProposedSolution.getDesription()).append("</div>");
                        myOutWriter.append("<div>");
                        myOutWriter.append(CELL_FIX_PARTIAL_SUCCESS).append(Diagnostics.get().ctx.getString(R.string.REPORT_FIX_PARTIAL_SUCCESS)).append("</div>");
                } else {                	
                	myOutWriter.append(CELL_FIX_FAIL).append(objProposedSolution.getDesription()).append("</div>");
                    myOutWriter.append("<div>");
                    myOutWriter.append(CELL_FIX_FAIL).append(Diagnostics.get().ctx.getString(R.string.REPORT_FIX_FAIL)).append("</div>");
                }
            }
            // Two line breaks separate one test's block from the next.
            myOutWriter.append("\n" + "<br><br>");
        }

        
    }
    
 

    
    /**
     * Writes the device's IMEI, model, product name and manufacturer (Hardware Info)
     *
     * @throws Exception
     */
    private void writeHardwareInfoHTML(Writer myOutWriter) throws Exception {        
    	// Heading and a compact table, with padding 5, for the device details.
    	myOutWriter.append("\n" + "<br><br>" + "\n\t\t"
				+ "<h2>").append(Diagnostics.get().ctx.getString(R.string.REPORT_HARDWARE_INFO)).append("</h2>");
		myOutWriter.append(TABLE_TAG_NO_PADDING);

        // Only used for the IMEI row below.
        TelephonyManager mobileModem = (TelephonyManager) Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SERVICE);
                
             
        // The IMEI row is written only when a current activity exists and, from Android M on,
        // READ_PHONE_STATE is already granted; below M install-time permissions suffice. No
        // request is made here.
        if (Diagnostics.get().getCurrentActivity() != null) {
            // only if the permission is already given
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Diagnostics.get().getCurrentActivity() != null && Diagnostics.get().getCurrentActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            	myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_IMEI));
            	myOutWriter.append(TD2).append(mobileModem.getDeviceId()).append("</td></tr>");
            }
        }

    	// Model, product and manufacturer rows are written unconditionally from Build constants.
    	myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_MODEL));
    	myOutWriter.append(TD2).append(Build.MODEL).append("</td></tr>");


   
    	myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_DEVICE_PRODUCT_NAME));
    	myOutWriter.append(TD2).append(Build.PRODUCT).append("</td></tr>");
       
        myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_MANUFACTURER));
        myOutWriter.append(TD2).append(Build.MANUFACTURER).append("</td></tr>");

        // Closes the table opened with TABLE_TAG_NO_PADDING above.
        myOutWriter.append("\n\t\t" + "</table>");
    }
    
    /**
     * Writes Android OS's details
     *
     * @throws Exception
     */
    private void writeOSInfoHTML(Writer myOutWriter) throws Exception {
    	// Same layout as the hardware section, holding release, build date, bootloader and brand.
    	myOutWriter.append("\n" + "<br><br>" + "\n\t\t"
				+ "<h2>").append(Diagnostics.get().ctx.getString(R.string.REPORT_OS_INFO)).append("</h2>");
		myOutWriter.append(TABLE_TAG_NO_PADDING);		
       
    	myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_OS_RELEASE));
		myOutWriter.append(TD2).append(Build.VERSION.RELEASE).append("</td></tr>");

		myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_OS_BUILD_DATE));
		// Build.TIME is in epoch milliseconds; its display format is left to
		// Formatting.convertTimeBuild.
		myOutWriter.append(TD2).append(Formatting.convertTimeBuild(Build.TIME)).append("</td></tr>");

		myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_OS_BOOTLOADER_VERSION));
		myOutWriter.append(TD2).append(Build.BOOTLOADER).append("</td></tr>");

		myOutWriter.append(ROW_NEUTRAL_HEADER).append(Diagnostics.get().ctx.getString(R.string.REPORT_OS_BRANDING));
		myOutWriter.append(TD2).append(Build.BRAND).append("</td></tr>");


		// Closes this section's table.
		myOutWriter.append("\n\t\t" + "</table>");
    }
    
    
    
   
    
    
    /**
     * Appends three ok-styled rows of five cells; only the last row carries content, an image in
     * its fifth cell.
     */
    private void writeTelekomLogoOnTheRightOfTable(Writer myOutWriter) throws Exception {
    	
    	// The image source comes from a string resource and is placed as-is into the src
    	// attribute, with height 30.
    	String sBottomImagePath = "<img height=30" + " src=\"" + Diagnostics. get().ctx.getString(R.string.diagTestReportBottomImg) + "\" align=left hspace=0>";
                
        myOutWriter.append("<tr class=\"diagnostics_ok\"><td>  </td><td> </td><td>  </td><td></td><td>    " + "</td></tr>");
        myOutWriter.append("<tr class=\"diagnostics_ok\"><td>  </td><td> </td><td>  </td><td></td><td>    " + "</td></tr>");
        myOutWriter.append("<tr class=\"diagnostics_ok\"><td>  </td><td> </td><td>  </td><td></td><td>" + sBottomImagePath + "</td></tr>");
    }

    /**
     * Called when the report task has been cancelled
     */
    public interface OnCompletedListener {
        /**
         * In the shown code this is called from onCancelled after the partial file has been
         * deleted.
         */
        void onCompleted();
    }
}

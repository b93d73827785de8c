/*
 * Makes a configured APN the device's preferred APN through the telephony carriers and preferapn
 * content URIs. run() and runSilent() fetch the "TestAPNCheck" procedure, reset fixResult to -1
 * and start a FixAPNsListTask. The task either points preferapn at an existing carriers row, when
 * correctAPN is set, or inserts the first candidate from the test's correctAPNs whose mcc and mnc
 * equal the SIM's and points preferapn at that row. The task and putIDOfCorrectAPNInDB write
 * fixResult as 4 for success or 6 for failure, which runSilent polls, and they update the static
 * isSuccess and APNTestProcedure.wasFixSuccessfull flags.
 */
package de.melverel.diagnostics.fixes.network;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.tests.network.APNTestProcedure;
import de.melverel.diagnostics.tests.network.APNTestProcedure.TestedAPNData;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Fix-Procedure, das versucht einen korrekten APN zu setzen.
 *
 */
public class APNFixProcedure extends FixProcedure
{
	private static final long serialVersionUID = -7549871889504666996L;

	/**
	 * Kann von aussen geprueft werden, ob der Fix eines APNs noch aktiv bzw. erfolgreich ist.
	 */
	public static transient boolean isFixingAPN, isSuccess = true;

	/**
	 * The task started by run(), kept so abort() can cancel it; the task clears it when cancelled
	 * and when it completes.
	 */
	private transient FixAPNsListTask taskFixAPNs;

	/**
	 * When non-null, the task makes this APN's existing carriers row preferred; when null, it
	 * tries the test's candidates and reassigns this field to each candidate it examines.
	 */
	transient APNTestProcedure.TestedAPNData correctAPN;

	private transient APNTestProcedure testProcedure;

	/**
	 * Holds -1 while the task is pending, then 4 for success or 6 for failure; volatile because
	 * runSilent spins on it while the background thread writes it.
	 */
	private volatile int fixResult = -1;

	final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	/**
	 * Collects error text from generateErrorDetails and onPostExecute; the code here only ever
	 * appends to it.
	 */
	private String sDetails = "";

	public APNFixProcedure()
	{ }

	/**
	 * Presetting correctAPN selects the update branch when started with run(); runSilent replaces
	 * it with the test's current result.
	 */
	public APNFixProcedure(TestedAPNData correctAPN)
	{
		this.correctAPN = correctAPN;
	}

	@Override
	public void run(Activity activity, ViewGroup layout)
	{
		super.run(activity, layout);
		// The task reads correctAPNs from this procedure, so "TestAPNCheck" must resolve to a test
		// whose procedure is an APNTestProcedure.
		testProcedure = (APNTestProcedure) DiagnosticsModel.get().getTestByName("TestAPNCheck").getTestProcedure();
		// Reset so that a value written by an earlier run is not taken as this run's result.
		fixResult = -1;

		taskFixAPNs = new FixAPNsListTask();
		taskFixAPNs.execute(Diagnostics.get().ctx);
	}

	@Override
	protected void onRefresh()
	{}

	@Override
	protected void initializeTransientFields()
	{ }

	@Override
	public void initialize(Attributes attributes) throws ConfigurationException
	{}

	@Override
	public void verify() throws ConfigurationException
	{}

	@Override
	protected void resume()
	{}

	@Override
	protected void pause()
	{}

	@Override
	protected List<FixOption> getFixOptions()
	{
		return null;
	}

	@Override
	protected void abort()
	{
		// cancel(true) may interrupt the background thread; clearing the reference lets a later
		// run start a fresh task.
		if (null != taskFixAPNs) {
			taskFixAPNs.cancel(true);
			taskFixAPNs = null;
		}
	}

	@Override
	public int runSilent()
	{
		testProcedure = (APNTestProcedure) DiagnosticsModel.get().getTestByName("TestAPNCheck").getTestProcedure();
		// The result of isAPNCorrect decides the branch: a non-null APN is made preferred
		// directly, while null makes the task insert a candidate.
		correctAPN = testProcedure.isAPNCorrect();
		fixResult = -1;
		// Unlike in run(), this task is not stored in taskFixAPNs, so abort() cannot cancel it.
		new FixAPNsListTask().execute();

		// wait until the task has set a result
		while (fixResult == -1)
		{ }

		// The loop ends at the first value the task writes, which can be an intermediate one,
		// since putIDOfCorrectAPNInDB may set 4 before the task later writes 6. The pause lets
		// such later writes land before fixResult is read.
		try
		{
			Thread.sleep(4000);
		}
		catch (InterruptedException e)
		{
			// If interrupted, the method returns whatever value has been written so far, without
			// the full pause.
			e.printStackTrace();
		}

		return fixResult;
	}

	private class FixAPNsListTask extends AsyncTask<Context, Integer, Exception>
	{
		protected Exception doInBackground(Context... params)
		{
			Cursor query = null;
			try
			{
				// Stays 0 when the inserted row cannot be found again, and 0 is then written as
				// the apn_id of preferapn.
				int correctAPNId = 0;
				boolean apnWasFixed = false;
				ContentResolver resolver = Diagnostics.get().ctx.getContentResolver();

				int apnsSize = testProcedure.correctAPNs.size();

				Logger.dbg("APNFixProcedure", "##### Starting APN Fix, correct apn size" + apnsSize);

				// The projection holds every configured column plus _id as the last entry, so
				// index p.length - 1 reads the row id.
				String[] p = new String[TestedAPNData.Field.DB_COLUMNS.length + 1];
				for (int i = 0; i < TestedAPNData.Field.DB_COLUMNS.length; i++)
				{
					p[i] = TestedAPNData.Field.DB_COLUMNS[i];
				}

				// the last column holds the _id of the entry
				p[p.length - 1] = "_id";

				if (correctAPN != null)
				{
					// Matches carriers rows on the second configured column; single quotes in the
					// value are doubled to keep the SQL literal intact, so O'Net becomes 'O''Net'.
					String whereClause = TestedAPNData.Field.DB_COLUMNS[1] + "=\'"
							+ String.valueOf(correctAPN.values[1]).replace("'", "''") + "\'";

					if (apnsSize > 0)
					{
						Logger.dbg("APNFixProcedure", "####### " + "trying to set APN: "
								+ correctAPN.values[0] + " as preferred");

						// Query the entries carrying the configured APN
						query = resolver.query(Uri.parse("content://telephony/carriers"),
								p, whereClause, null, null);

						// A null or empty cursor leads to the !apnWasFixed check below and ends as
						// failure 6.
						if (query != null && query.getCount() > 0)
						{
							boolean found = query.moveToFirst();
							if (found)
							{
								Logger.dbg("APNFixProcedure", "########## mnn and mnc(conf/device): " + correctAPN.values[11] + " "
										+ APNTestProcedure.mcc + " /// " + correctAPN.values[12] + " " + APNTestProcedure.mnc);
								// The configured mcc and mnc (values 11 and 12) must equal the SIM
								// values held by APNTestProcedure; on a mismatch nothing is
								// written and the result is 6.
								if (correctAPN.values[11].equals(APNTestProcedure.mcc)
										&& correctAPN.values[12].equals(APNTestProcedure.mnc))
								{
									Logger.dbg("APNFixProcedure", "######## MNN and MNC values match");
									ContentResolver ar = Diagnostics.get().ctx.getContentResolver();

									try
									{
										ContentValues values = new ContentValues();
										// Index 16 supplies apn_id, and apntype is always written
										// as "default".
										values.put("apn_id", correctAPN.values[16]);
										values.put("name", correctAPN.values[0]);
										values.put("apn", correctAPN.values[1]);
										values.put("mcc", correctAPN.values[11]);
										values.put("mnc", correctAPN.values[12]);
										values.put("apntype", "default");
										values.put("numeric", correctAPN.values[10]);

										// The update count is not checked; success is judged by
										// whether the follow-up query returns a cursor, even an
										// empty one.
										ar.update(PREFERRED_APN_URI, values, null, null);

										Cursor preferred = ar.query(PREFERRED_APN_URI, new String[]
												{ "name", "apn" }, "_id=" + correctAPN.values[16], null, null);

										if (preferred != null)
										{
											apnWasFixed = true;
											Logger.dbg("APNFixProcedure", "###### APN Update status: " + true);

											// Boot-relative milliseconds, so the stored value
											// stays comparable with later elapsedRealtime readings
											// even if the wall-clock time changes.
											long elapsedTimeSinceAPNWasFixed = SystemClock.elapsedRealtime();

											SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
													Diagnostics.get().ctx).edit();
											edit.putLong("ElapsedTimeSinceAPNWasFixed", elapsedTimeSinceAPNWasFixed);
											edit.apply();

											preferred.close();
										}
										// Re-points preferapn at the first carriers row with this
										// name; it may set fixResult to 4 and report success by
										// itself.
										putIDOfCorrectAPNInDB();
									}
									catch (Exception e)
									{
										e.printStackTrace();
										// If the exception came after apnWasFixed was set, the
										// block below still overwrites this 6 with 4.
										fixResult = 6;
										testProcedure.reportFailure(6);
									}

									if (apnWasFixed)
									{
										fixResult = 4;
										Logger.dbg("APNFixProcedure", "######## could set APN: "
												+ correctAPN.values[0] + " as preferred");
										isSuccess = true;
										APNTestProcedure.wasFixSuccessfull = true;
									}
								}
							}

							if (!found)
							{
								generateErrorDetails();
								query.close();
								fixResult = 6;
							}
						}
					}

					// Catches every path above that wrote nothing: an empty candidate list, a null
					// or empty cursor, an mcc/mnc mismatch, or an exception before apnWasFixed was
					// set.
					if (!apnWasFixed)
					{
						fixResult = 6;
						Logger.dbg("APNFixProcedure", "####### could not set APN as preferred");
						isSuccess = false;
					}
				}
				else
				{
					// Tries the candidates in list order and stops at the first one that matches
					// the SIM and is inserted; a failed insert moves on to the next candidate.
					for (int i = 0; i < apnsSize; i++)
					{
						correctAPN = testProcedure.correctAPNs.get(i);
						Logger.dbg("APNFixProcedure", "######## no corect APN found on Device");
						// Built before the mcc/mnc check, so a non-numeric Integer value in any
						// examined candidate throws here, and the outer catch ends the whole task
						// with 6.
						ContentValues cv = buildContentValues(correctAPN);
						Logger.dbg("APNFixProcedure", "##### mnn and mnc(conf/device): " + correctAPN.values[11] + " " + APNTestProcedure.mcc +
								" /// " + correctAPN.values[12] + " " + APNTestProcedure.mnc);
						// if some fields of the new DB entry are invalid the insert() method will
						// return a null Uri.
						if (correctAPN.values[11].equals(APNTestProcedure.mcc) && correctAPN.values[12].equals(APNTestProcedure.mnc))
						{

							Logger.dbg("APNFixProcedure", "##### try to insert new entry with correct APN " + cv.toString());
							Uri result = resolver.insert(Uri.parse("content://telephony/carriers"), cv);


							if (result == null)
							{
								Logger.dbg("APNFixProcedure", "###### try to insert new entry with correct APN, result == null");
							}
							else
							{
								// Query to get the _id of the newly inserted APN
								if (apnsSize > 0)
								{
									Logger.dbg("APNFixProcedure", "###### " + "trying to set APN: "
											+ testProcedure.correctAPNs.get(i).values[0] + " as preferred");

									// Finds the inserted row again by matching every configured
									// column against the candidate's values.
									query = resolver.query(Uri.parse("content://telephony/carriers"),
											p, buildSetAPNAsPreferredQuery(), null, null);

								}
								else
								{
									Logger.dbg("APNFixProcedure", "######## could not set APN as preferred");
									isSuccess = false;
									fixResult = 6;
									if (testProcedure != null)
									{
										testProcedure.reportFailure(6);
									}
									continue;
								}

								// Retrieve the _id of the inserted APN
								boolean found = query.moveToFirst();
								if (found)
								{
									correctAPNId = query.getInt(p.length - 1);
								}
								query.close();

								if (!found)
								{
									// The error is recorded, but the fix continues with
									// correctAPNId still 0.
									generateErrorDetails();
								}

								ContentValues defaultProxy = new ContentValues();
								defaultProxy.put("apn_id", correctAPNId);

								ContentResolver ar = Diagnostics.get().ctx.getContentResolver();

								// Zugriff auf die preferapn Uri
								ContentValues values = new ContentValues();

								// lösche alle preferapn eintraege (damit immer nur 1 Tuple in der Table ist)
								int deletedRows = resolver.delete(PREFERRED_APN_URI, null, null);

								Log.d("APNFixProcedure", "Deleted " + deletedRows + " rows from preferapn table");

								// setze eigenen APN ein
								values.put("name", correctAPN.values[0]);
								values.put("apn", correctAPN.values[1]);
								values.put("mcc", correctAPN.values[11]);
								values.put("mnc", correctAPN.values[12]);
								values.put("numeric", correctAPN.values[10]);

								values.put("apntype", "default");
								values.put("apn_id", correctAPNId);

								// The insert and the following update write the same values; the
								// update has no selection, so it applies them to every row
								// preferapn holds.
								resolver.insert(PREFERRED_APN_URI, values);

								try
								{
									// versuche den APN aus DB zu benutzen
									ar.update(PREFERRED_APN_URI, values, null, null);

									// This is always true, so the check below depends only on
									// whether the query returned a cursor.
									boolean updateWorked = true;

									query = ar.query(PREFERRED_APN_URI, new String[]
											{ "name", "apn" }, "_id=" + correctAPNId, null, null);

									boolean queryWorked = query != null;

									// Check with Cursor if Query is successful
									if (queryWorked && updateWorked)
									{
										Logger.dbg("APNFixProcedure", "####### APN Update status: "
												+updateWorked);

										long elapsedTimeSinceAPNWasFixed = SystemClock.elapsedRealtime();

										SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
												Diagnostics.get().ctx).edit();
										edit.putLong("ElapsedTimeSinceAPNWasFixed", elapsedTimeSinceAPNWasFixed);
										edit.apply();

										query.close();
									}
									// If this does not update exactly one row, fixResult stays -1
									// and becomes 6 after the loop, and isSuccess is reset to
									// false at the end even though it is set true below.
									putIDOfCorrectAPNInDB();
								}
								catch (SQLException sqlEx)
								{
									// Only SQLException is handled here, and it ends the loop;
									// other exceptions reach the outer catch.
									Logger.dbg("APNFixProcedure", "####### Exception: " + sqlEx.getMessage());
									testProcedure.reportFailure(6);
									fixResult = 6;
									isSuccess = false;
									break;
								}

								Logger.dbg("APNFixProcedure", "####### could set APN: "
										+ testProcedure.correctAPNs.get(i).values[0] + " as preferred");
								isSuccess = true;
								break;
							}
						}
					}
					// Reached with -1 when no candidate matched and was inserted, or when
					// putIDOfCorrectAPNInDB did not confirm the change.
					if (fixResult == -1)
					{
						fixResult = 6;
					}
				}
			}
			catch (Exception e1)
			{
				// Any other exception marks failure and is passed to onPostExecute, which then
				// clears isFixingAPN because the lines below are skipped.
				fixResult = 6;
				e1.printStackTrace();
				Logger.dbg("APNFixProcedure", "Exception while fixing APN: " + e1.getMessage());
				isSuccess = false;
				return e1;
			}
			finally
			{
				// Closes the last cursor opened, whichever branch or exception ended the work.
				if (query != null)
				{
					query.close();
				}
			}

			// The final isSuccess comes from fixResult alone and overrides the values set along
			// the way.
			isSuccess = fixResult == 4;
			isFixingAPN = false;
			return null;
		}

		/**
		 * Copies the first 16 configured columns, leaving out index 16. String columns are copied
		 * as text and Integer columns are parsed with Integer.valueOf, which throws
		 * NumberFormatException on non-numeric text. Columns of any other type are skipped.
		 */
		private ContentValues buildContentValues(TestedAPNData correctAPN)
		{
			ContentValues cv = new ContentValues();

			for(int i = 0; i < 16; i++) //excl. _id
			{
				if(TestedAPNData.Field.DATA_TYPE[i].equals(String.class))
					cv.put(TestedAPNData.Field.DB_COLUMNS[i], correctAPN.values[i]);
				else if(TestedAPNData.Field.DATA_TYPE[i].equals(Integer.class))
				{
					Integer value = Integer.valueOf(correctAPN.values[i]);
					cv.put(TestedAPNData.Field.DB_COLUMNS[i], value);
				}
			}

			return cv;
		}

		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... progress)
		{

			super.onProgressUpdate(progress);
		}

		protected void onCancelled()
		{
			super.onCancelled();
			// A cancelled task does not run onPostExecute, so nothing is reported and only the
			// reference is cleared.
			taskFixAPNs = null;
		}

		/**
		 * Reports to the test only when Diagnostics.bShowGUIInTests is set; in every case it
		 * clears isFixingAPN and the task reference.
		 */
		protected void onPostExecute(Exception e)
		{
			super.onPostExecute(e);

			if (e != null)
			{
				Logger.error("APNFixProcedure", "Error: " + e.getMessage());
				sDetails += "Error: " + e.getMessage();

				if (Diagnostics.bShowGUIInTests && testProcedure != null)
				{
					testProcedure.reportFailure(R.string.APN_BAD_RESET_CANCELED);
				}
			}
			else
			{
				// Success is reported only for result 4; a result of 6 without an exception
				// reports nothing here.
				if (Diagnostics.bShowGUIInTests && testProcedure != null && fixResult == 4)
				{
					testProcedure.reportSuccess();
				}

			}
			isFixingAPN = false;
			taskFixAPNs = null;
		}
	}

	private void generateErrorDetails()
	{
		// Uses the apn, numeric, mcc and mnc values (indices 1, 10, 11 and 12) of correctAPN,
		// which must be non-null.
		sDetails += "\nError in test_config.xml: APN " + correctAPN.values[1] +
				" could not be inserted into APN database: " +
				"mcc=" + correctAPN.values[11] + ", mnc=" + correctAPN.values[12] +
				" and numeric=" + correctAPN.values[10] + " don't correspond to those of the SIM card!";
		Logger.error("APNFixProcedure", sDetails);
		isSuccess = false;
	}

	private String buildSetAPNAsPreferredQuery()
	{
		// Joins one column=value term per configured column with AND; String values are quoted
		// with single quotes doubled, and other values are appended raw. For String and Integer
		// columns c0 and c1 holding A'B and 5, the result is c0='A''B' AND c1=5.
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < TestedAPNData.Field.DB_COLUMNS.length; i++)
		{
			if(i >= 1)
			{
				builder.append(" AND ");
			}
			builder.append(TestedAPNData.Field.DB_COLUMNS[i]);
			builder.append("=");
			if(TestedAPNData.Field.DATA_TYPE[i].equals(String.class))
			{
				builder.append("\'");
				builder.append(String.valueOf(correctAPN.values[i]).replace("'", "''"));
				builder.append("\'");
			}
			else
			{
				builder.append(correctAPN.values[i]);
			}
		}

		return builder.toString();
	}

	private void putIDOfCorrectAPNInDB()
	{
		// Looks up carriers rows by the APN's name (index 0) with a bound selection argument, so
		// no quote escaping is needed.
		Uri CARRIERS_TABLE = Uri.parse("content://telephony/carriers");
		String[] columnsToQuery = { "_id", "name" };
		String selection = "name" + " = ?";
		String defaultApnName = correctAPN.values[0];

		Cursor query = Diagnostics.get().ctx.getContentResolver().query(CARRIERS_TABLE,
				columnsToQuery, selection, new String[] { defaultApnName }, null);

		boolean defaultAPNPreferred = false;
		if (query != null)
		{
			if (query.moveToFirst())
			{
				// If there's, at least, one APN with this name, we use the first one
				long defaultApnID = query.getLong(0);
				// Points preferapn at the _id of the first row that matches.
				ContentValues cv = new ContentValues(1);
				cv.put("apn_id", defaultApnID);
				int r = Diagnostics.get().ctx.getContentResolver().update(PREFERRED_APN_URI, cv, null, null);
				if (r == 1) // if only one row was updated
				{
					defaultAPNPreferred = true;
				}
			}
			query.close();
		}

		// If we have set the APN as preferred, report success
		if (defaultAPNPreferred)
		{
			// Reached only when exactly one preferapn row was updated; with no matching row or any
			// other count, fixResult and both flags stay as they were.
			if (testProcedure != null)
			{
				testProcedure.reportSuccess();
			}
			fixResult = 4;
			APNTestProcedure.wasFixSuccessfull = true;
		}
	}
}

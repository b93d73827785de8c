/*
 * Reports whether airplane mode is on, as a pass/fail test. run reads the mode once, stores a
 * localized title and a boolean in the shared result object, and hands that object either to
 * processTestGUI or straight to the owning test, depending on Diagnostics.bShowGUIInTests. The
 * other lifecycle hooks do nothing.
 */
package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * Test the "AirplaneMode" status
 */
public class AirplaneModeTestProcedure extends TestProcedure
{
  private static final long serialVersionUID = -7424222345322425470L;

  /**
   * Reused across runs: each run overwrites comment and data on this same object rather than
   * allocating a new one.
   */
  TestResult result = new TestResult();

  @Override
  public void initialize(Attributes attrs)
  {
  }

  @Override
  protected void initializeTransientFields()
  {
  }

  @Override
  public void onNestedXMLElementEnded(String tag)
  {
  }

  @Override
  public void onNestedXMLElementStarted(String tag, Attributes attrs)
  {
  }

  @Override
  protected boolean isConfigurationObligatory()
  {
    return true;
  }

  @Override
  public void verify()
      throws ConfigurationException
  {
  }

  @Override
  public void run()
  {
    boolean isAirplaneModeOn = NetworkUtils.isAirplaneModeOn();

    result.comment = Diagnostics.get().ctx.getString( isAirplaneModeOn ? R.string.AIRPLANE_MODE_WARNING_TITLE : R.string.AIRPLANE_MODE_OFF_TITLE );
    // the test passes only when airplane mode is off
    result.data = !isAirplaneModeOn;

    if ( Diagnostics.bShowGUIInTests )
    {
      processTestGUI( result );
    }
    else
    {
      test.onCompleted( result );
    }
  }

  @Override
  public void abort()
  {
  }
}

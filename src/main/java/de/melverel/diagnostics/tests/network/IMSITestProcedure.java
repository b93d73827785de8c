/*
 * Reads the value from SIMUtils.getIMSI() and reports it unchanged as both the data and the
 * comment of a fresh TestResult. The result goes to processTestGUI or straight to the test,
 * depending on Diagnostics.bShowGUIInTests. Configuration is not required, and the other hooks do
 * nothing.
 */
package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class IMSITestProcedure extends TestProcedure
{
  private static final long serialVersionUID = -2595312878000641684L;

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
    return false;
  }

  @Override
  public void verify()
      throws ConfigurationException
  {
  }

  @Override
  public void run()
  {
    String imsi = SIMUtils.getIMSI();

    // A new result is made on each run, so repeated runs share no result state.
    TestResult result = new TestResult();
    result.data = imsi;
    result.comment = imsi;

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

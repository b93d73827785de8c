/*
 * Registers itself as the current fix procedure and binds only the skip button, which reports
 * result 1. It changes no Wi-Fi channel: a silent run returns 0, and listener answers, options and
 * refreshes are ignored.
 */
package de.melverel.diagnostics.fixes.network;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.List;

import org.xml.sax.Attributes;

public class WiFiChannelFixProcedure extends FixProcedure 
{
	private static final long serialVersionUID = -754907059959904006L;

	public WiFiChannelFixProcedure() {}

	@Override
    public void initialize(Attributes attributes) throws ConfigurationException
	{
	}
	@Override
    public void verify() throws ConfigurationException
	{
	}

	// --------------------------------------------------------------
	// Fix controller functions.
	// --------------------------------------------------------------

	@Override
    public void run(Activity fixActivity, ViewGroup rootView)
	{
		Diagnostics.get().currentFixProcedure = this;
		this.currentFixActivity = fixActivity;
		// The skip button is looked up in the activity passed to run, not in rootView.
		TextView btnSkip = (TextView)this.currentFixActivity.findViewById( btnSkipID );

		// Without a skip button the method returns and no result is ever reported.
		if( btnSkip == null )
			{ cleanUp(); return; }

		btnSkip.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				reportResult( 1 ); // Skip this "fix".
			}
		});
	}

	@Override
	public int runSilent()
	{
		// 0 is returned without doing anything, whereas the other procedures in this package
		// return 1.
		return 0;
	}


	// **********************************************************************
	// ***** External world interface.
	// **********************************************************************
	@Override
    public void onAnswerFromListener(long messageID, boolean answer)
	{
	}

	// --------------------------------------------------------------------------
	private void reportResult(int resultCode)
	{
		cleanUp();
		// Results go to fix with a null message, after the empty cleanUp.
		fix.onFixProcedureCompleted(resultCode, null);
	}

	@Override
	protected void abort()
	{
		cleanUp();
	}

	// --------------------------------------------------------------------------
	private void cleanUp()
	{
	}

	@Override
    protected List<FixOption> getFixOptions()
	{
		// Nothing.
		return null;
	}

	@Override
	protected void onRefresh()
	{
		// Nothing.
	}

	@Override
    protected void initializeTransientFields()
	{
		// Nothing.
	}
}

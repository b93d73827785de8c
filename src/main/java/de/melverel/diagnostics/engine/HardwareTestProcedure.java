/*
 * Base for interactive hardware tests that run inside the current Activity. run takes the activity
 * from Diagnostics, shows the standard test container, looks up the shared controls by static view
 * ids and calls the subclass's runTest. Subclasses then drive the screen through showInstructions,
 * askUserFeedback and the custom-layout helpers. They finish through completeTest, skipTest,
 * onResultImpossible or onException, each of which reports to the Test and then calls the cleanUp
 * hook. hasTestFinished guards late callbacks by comparing this test with the current test in
 * Diagnostics.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.gfx.GFXUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

import timber.log.Timber;

/**
 * Abstract class for all tests that have direct user interaction
 * For example: to test the display an activity window may be popped and the user may tap on the screen
 * 
 * This class makes interaction with the user easier by providing unified controls (buttons)
 * It makes sure that the user always knows how to proceed 
 * It makes sure that if some error occurs during the test quitting is always possible  
 */
public abstract class HardwareTestProcedure extends TestProcedure
{
    private static final long serialVersionUID = -5992187427585147745L;

    private final String TAG = "HardwareTestProcedure";
    
    /**
     * Views and the activity are transient, so they are not serialized with the procedure and are
     * looked up again on each run.
     */
    protected transient Activity gui;
    
    protected transient TextView txtTestCounter, txtTestMessage, txtTestTitle;

    protected transient ImageView imgCentralIcon;
    
    public transient View btnAction, btnRepeat, btnSkip;
    
    /**
     * Static, so every instance reads the same view ids when it searches the activity in
     * initCommonGUI and the layout helpers.
     */
    protected static int actionID, repeatID, skipID, titleTxtID, counterTxtID, msgTxtID, imgID, mainLayoutID, hwTestContainerID, hwCustomLayoutID;

    protected transient ViewGroup hardwareTestLayout;
    
    protected int imgIconId;

    /**
     * Public outcome fields and the popup resource ids below are state left for other code to
     * read; tryToCreateBitmap overwrites the popup ids on failure.
     */
    public boolean isResultImpossible = false;

    public String sWhyImpossible = null; 

    /**
     * Names of layout resources, resolved through OSUtils.getResId; an empty name means no custom
     * view of that kind is shown.
     */
    public String nCustomInfoViewId = "";
    public String nCustomFeedbackViewId = "";
    public String nCustomRunningViewId = "";
    protected String customTextRunning = "";
    
    /**
     * Static flag shared by all instances: set when the camera feedback layout enlarges the
     * central image and cleared once it has been restored.
     */
    private static boolean hwImgLayoutDidChange;
    
    /* Ida IDs of messages sent to Listener after instructions to the user are shown*/
    protected final static long MSG_ID_HW_SHOW_INSTRUCTIONS = 93765, MSG_ID_HW_FEEDBACK=95645;
    
    public int nPopupTitleId = R.string.ERROR_TEST_GENERIC_TITLE, nPopupBodyId = R.string.ERROR_TEST_GENERIC_BODY; //ressourceIds for message that should pop up after error
    
    
    public HardwareTestProcedure()
    {

    }

    /**
     * The three attributes are read in order. Any exception is only logged, so attributes read
     * before the failure keep their values and the rest keep their defaults.
     */
    @Override
    public void initialize(Attributes atts)
    {
        try
		{
			nCustomInfoViewId = XMLUtils.getAttribute(atts, "custom_layout_id_info", test.getName());
			nCustomFeedbackViewId = XMLUtils.getAttribute(atts, "custom_layout_id_feedback", test.getName());
			nCustomRunningViewId = XMLUtils.getAttribute(atts, "custom_layout_id_running", test.getName());
        }
		catch (Exception e)
		{
		    Logger.dbg("@@@@@@ exc in hw test " + test + " init: " + e);
		}
    }
    
    /**
     * Inflates the configured running layout and puts it into the test container in place of the
     * standard hardware container. Navigation hiding is requested through the listener first. The
     * throwaway LinearLayout parent, together with attachToRoot false, gives the inflated root
     * matching layout params without attaching it. The cast requires that layout's root to be a
     * LinearLayout.
     */
    protected void setUpConfiguredRunningViewOpt()
    {
        if (nCustomRunningViewId.isEmpty()) 
            return; 
        Diagnostics.get().getCurrentListener().onMessageToListener(null, Diagnostics.MSG_ID_REQUEST_HIDE_NAVIGATION, DiagMessageType.REQUESTFEATURE, "", "", "", "", 0);
        LayoutInflater inflater = LayoutInflater.from(gui);
        LinearLayout parent = new LinearLayout(gui);
        LinearLayout customView = (LinearLayout) inflater.inflate(OSUtils.getResId(nCustomRunningViewId, R.layout.class), parent, false);
        setUpGUIForCustomLayout(customView);
        setCustomIconAndRunningText();
    }

    /**
     * The icon and running-text views are looked up by name and may be missing in a custom layout,
     * so each is set only when found.
     */
    private void setCustomIconAndRunningText()
    {
        ImageView icon = (ImageView) gui.findViewById(OSUtils.getResId("img_hw_running_test", R.id.class)); 
        TextView txtRunning = (TextView) gui.findViewById(OSUtils.getResId("txt_hw_running_test", R.id.class));
        if (icon != null)
            icon.setImageResource(getTestImgIconId());
        if (txtRunning != null)
            txtRunning.setText(OSUtils.getResId(customTextRunning, R.string.class));
    }
    
    
    /**
     * The passed activity is not used; both run variants take the current activity from
     * Diagnostics and share assignActivityAndRun.
     */
    @Override
    public final void run(Activity gui)
    {
        this.gui = Diagnostics.get().getCurrentActivity();
        assignActivityAndRun();
    }
    
    @Override
    public final void run()
    {
        this.gui = Diagnostics.get().getCurrentActivity();
        assignActivityAndRun();        
    }

    /**
     * Calls runTest directly, without re-reading the activity or the common controls.
     */
    public void repeatTest() {
        Timber.d("Repeating test");
        runTest();
    }
    
    private void assignActivityAndRun()
    {
        // A test without a GUI, or an interactive test with GUI in tests off, fails immediately.
        // completeTest then sees the same
        // condition and reports the result as impossible rather than failed. The operators are
        // non-short-circuit, so every operand is evaluated.
        if(gui == null | (!Diagnostics.bShowGUIInTests & test.isInteractive()))
            completeTest(false);
        else
        {
        	// The custom-layout container becomes the test's container and is aliased in
        	// hardwareTestLayout; the helpers below show and clear it.
        	test.testContainer = (ViewGroup) gui.findViewById(hwCustomLayoutID);
        	hardwareTestLayout = test.testContainer;
            gui.findViewById(hwTestContainerID).setVisibility(View.VISIBLE);
            initCommonGUI();
            runTest();
        }
    }
    
    /**
     * When the hardware container is a separate view from the main layout, the main layout is
     * hidden and the hardware views are shown. The controls are then looked up by the static ids;
     * any of them may be null, which later code checks for most of them. Finally any custom layout
     * left over is removed.
     */
    private void initCommonGUI()
    {
    	if( hwTestContainerID != mainLayoutID)
    	{
    		gui.findViewById(hwTestContainerID).setVisibility(View.VISIBLE);
	        
    		if(gui.findViewById(mainLayoutID)!=null)
	        	gui.findViewById(mainLayoutID).setVisibility(View.GONE);

            if (gui.findViewById(R.id.diag_hw_layout) != null)
                gui.findViewById(R.id.diag_hw_layout).setVisibility(View.VISIBLE);
    	}
    	// set the addition controls
        btnAction = gui.findViewById(HardwareTestProcedure.actionID);
        btnRepeat = gui.findViewById(HardwareTestProcedure.repeatID);
        btnSkip = gui.findViewById(HardwareTestProcedure.skipID);
        txtTestTitle = (TextView)gui.findViewById(HardwareTestProcedure.titleTxtID);
        txtTestCounter = (TextView)gui.findViewById(HardwareTestProcedure.counterTxtID);
        txtTestMessage = (TextView)gui.findViewById(HardwareTestProcedure.msgTxtID);
        imgCentralIcon = (ImageView)gui.findViewById(HardwareTestProcedure.imgID);
        resetGUIAfterCustomLayout();
    }
        
    /**
     * Shows the custom view in the test container and hides the standard hardware container;
     * resetGUIAfterCustomLayout reverses both steps.
     */
    protected void setUpGUIForCustomLayout(ViewGroup customViewGroup) {
        test.testContainer.setVisibility(View.VISIBLE);
        test.testContainer.addView(customViewGroup);
        gui.findViewById(HardwareTestProcedure.hwTestContainerID).setVisibility(View.GONE);
    }
        
    /**
     * Skipped once the test is no longer the current one, so a late call cannot alter another
     * test's screen. Otherwise it requests the header, shows the standard container and hides and
     * empties the test container.
     */
    protected void resetGUIAfterCustomLayout() { 
        if(hasTestFinished()) {
	        Timber.w("resetGUIAfterCustomLayout - returning, Test already finished");
	        return;
        }
	        Diagnostics.get().getCurrentListener().onMessageToListener(null, Diagnostics.MSG_ID_REQUEST_HEADER, DiagMessageType.REQUESTFEATURE, "", "", "", "", 0);
	        if (gui != null && gui.findViewById(HardwareTestProcedure.hwTestContainerID) != null)
	            gui.findViewById(HardwareTestProcedure.hwTestContainerID).setVisibility(View.VISIBLE);
	        if (test.testContainer!= null) {
	            test.testContainer.setVisibility(View.GONE);
	            test.testContainer.removeAllViews();
	        }
    }

    @Override
    public void abort()
    {
        cleanUp();
    }
    
    /**
     * Must be invoked in order to move on with the testflow
     * 
     * @param passed whether the test passed
     */
    protected void completeTest(boolean passed)
    {
        // The pass flag travels as the result's data.
        TestResult tr = new TestResult();
        tr.data = passed;
        
        // The same condition as in assignActivityAndRun, so a test that never ran is reported as
        // impossible instead of being given a result.
        if(gui == null | (!Diagnostics.bShowGUIInTests & test.isInteractive()))
            test.onResultImpossible("Test cannot be run silently");
        else
        {
            if (Diagnostics.get() == null)
                Timber.w("Diagnostics == null, cannot complete Test");;
            test.onCompleted(tr);
        }
        //if customView is still shown, hide it and show default elements
        View customView = gui != null ? gui.findViewById(OSUtils.getResId("custom_hw_view", R.id.class)) : null; 
        if (customView != null)
        {
            customView.setVisibility(View.GONE);
            if (imgCentralIcon != null)
                imgCentralIcon.setVisibility(View.VISIBLE);
            if (txtTestCounter != null)
                txtTestCounter.setVisibility(View.VISIBLE);
            if (txtTestMessage != null)
                txtTestMessage.setVisibility(View.VISIBLE);
        }
        
        cleanUp();
    }
    
    /**
     * Skips the current Test
     */
    protected void skipTest()
    {
        test.onSkipped();
        cleanUp();
    }
    
    protected void onResultImpossible(String reason)
    {
        test.onResultImpossible(reason);
        cleanUp();
    }
    
    protected void onException(Exception e)
    {
        test.onException(e);
        cleanUp();
    }
   
    /**
     * Does nothing at all, not even the listener message, when the activity has no message view.
     * Otherwise it restores the image layout after a camera feedback screen, shows the icon, hides
     * Repeat, wires the action button and sets up the info custom view. Only then is the listener
     * told that instructions are shown.
     */
    protected final void showInstructions(int msg, int iconResId, int actionText, View.OnClickListener onAction)
    {
        if( txtTestMessage != null )
        {
        	txtTestMessage.setText(msg);
        	if (hwImgLayoutDidChange)
        	    changeLayoutAfterCameraFeedback();
        	showCentralIconIfOk(iconResId);
        	if( btnRepeat != null )
        		btnRepeat.setVisibility(View.GONE);
        	
        	btnAction.setVisibility(View.VISIBLE);
        	btnAction.setEnabled(true);
        	
        	setTextOrFindFirstTextViewInGroup(btnAction,actionText);
        
        	btnAction.setOnClickListener(onAction);
        	
        	displayCommonTestData();
        	
        	initCommonButtons();
        	setUpCustomViewIfConfigured(true);
        	
        	Diagnostics.get().listener.onMessageToListener(test, MSG_ID_HW_SHOW_INSTRUCTIONS, DiagMessageType.SHOW_INSTRUCTIONS, "", "", "", "", 0);
        }
    }

    //same as showInstructions, but without actionButton
    protected final void showInstructionsWithoutActionButton(int msg, int iconResId)
    {
        if( txtTestMessage != null )
        {
        	txtTestMessage.setText(msg);
        	if (hwImgLayoutDidChange)
        	    changeLayoutAfterCameraFeedback();
        	showCentralIconIfOk(iconResId);
        	if( btnRepeat != null )
        		btnRepeat.setVisibility(View.GONE);
        	
        	btnAction.setVisibility(View.GONE);
        	
        	displayCommonTestData();
        	
        	initCommonButtons();
        	setUpCustomViewIfConfigured(true);
        	
        	Diagnostics.get().listener.onMessageToListener(test, MSG_ID_HW_SHOW_INSTRUCTIONS, DiagMessageType.SHOW_INSTRUCTIONS, "", "", "", "", 0);
        }
    }
    
 
	
	/**
     * Resource id of the icon shown for this test
     */
    public abstract int getTestImgIconId();

	public void onConfigurationChanged(Configuration newConfig)
    {
    }

    private void displayCommonTestData()
    {
    	// The title is skipped when the title and message ids resolve to the same view, so the
    	// message just set is not overwritten.
    	if( txtTestTitle != null && txtTestTitle != txtTestMessage )
    		txtTestTitle.setText(test.getTitle());
    	// The zero-based index is shown one-based: index 2 in a group of 5 tests reads "3/5".
    	if( txtTestCounter != null )
    		txtTestCounter.setText((test.getIndexInFlow() + 1) + "/" + test.getTestGroup().getNumTests());
    }
    
    /**
     * Only a Button skip control gets the label and listener. The canClick flag and
     * setClickable(false) make a second tap do nothing; each call installs a new listener with a
     * fresh flag.
     */
    private void initCommonButtons()
    {
        if( btnSkip instanceof Button )
    	{
    		((Button)btnSkip).setText(R.string.SKIP_TESTS);
    		btnSkip.setOnClickListener(new View.OnClickListener()
    		{
    		    boolean canClick = true;
    		    
                @Override
                public void onClick(View v)
                {
                    if (canClick)
                    {
                        Logger.dbg("skipTest","called");
                        btnSkip.setClickable(false);
                        skipTest();
                    }
                    canClick = false;
                }
    		});
    	}
    }
    
    private void showCentralIconIfOk(int nIconId)
    {
    	GFXUtils.showCentralIconIfNotTooSmall(nIconId,imgCentralIcon,80);
    }

    
    /**
     * Returns true when Diagnostics or its current test is missing, or when the current test's
     * IdaId differs from this one. Tests are matched by IdaId only.
     */
    protected boolean hasTestFinished()
    {
    	Diagnostics diag = Diagnostics.get();
    	if(diag == null) 
    	{
    		return true;
    	}
    	
    	if (diag.currentTest == null)
        	return true;
            
    	if( diag.currentTest.getIdaId() == test.getIdaId() )
    		return false;

    	return true;
    }
    
	/**
	 * No fails the test and Yes passes it; nothing happens if the test is no longer current. Note
	 * askUserFeedback takes the No label and listener before the Yes ones.
	 */
	protected void askUserFeedbackGoodOrBad(int msg, int btnYesLabel, int btnNoLabel) 
	{
	    if(hasTestFinished()) 
	    {
    	    Timber.w("askUserFeedbackGoodOrBad - returning, Test already finished");
    	    return;
	    }
	    
	    askUserFeedback(msg, btnNoLabel, 
	        new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    completeTest(false);
                }
            },
	        btnYesLabel, new View.OnClickListener()
            {
				@Override
				public void onClick(View v)
				{
                    Logger.verb(TAG, "completeTest(true), askUserFeedbackGoodOrBad - yes");
					completeTest(true);
				}
            });
	}
	

	 /**
	  * True selects the info layout, false the feedback layout. It returns without change when no
	  * name is configured or the activity has no custom_hw_view. The area is emptied before
	  * inflating, so repeated calls do not stack views. The icon, counter and message are hidden
	  * until completeTest shows them again.
	  */
	 protected void setUpCustomViewIfConfigured(boolean bInfoViewType) {
	     boolean bCustomInfoAvailable = bInfoViewType ? !nCustomInfoViewId.isEmpty() : !nCustomFeedbackViewId.isEmpty();
	     if (!bCustomInfoAvailable)  
	             return;
	     if (gui.findViewById(OSUtils.getResId("custom_hw_view", R.id.class)) == null)
	         return;
	
	     gui.findViewById(OSUtils.getResId("custom_hw_view", R.id.class)).setVisibility(View.VISIBLE);
	     ViewGroup updatableView = (ViewGroup) gui.findViewById(OSUtils.getResId("custom_hw_view", R.id.class));
	     updatableView.removeAllViews();
	
	     LayoutInflater inflater = gui.getLayoutInflater();
	     View customView = inflater.inflate(OSUtils.getResId(bInfoViewType ? nCustomInfoViewId : nCustomFeedbackViewId, R.layout.class), null);
	     
	     updatableView.addView(customView);
	     if (imgCentralIcon != null)
	         imgCentralIcon.setVisibility(View.GONE);
	     if (txtTestCounter != null)
	         txtTestCounter.setVisibility(View.GONE);
	     if (txtTestMessage != null)
	         txtTestMessage.setVisibility(View.GONE);
	     setCustomIconAndRunningText();
	
	 }
	 
	 // Like askUserFeedbackGoodOrBad, but the action button skips the test instead of passing it
	 protected void askUserFeedbackSkipOrBad(int msg, int btnYesLabel, int btnNoLabel)
	    {
	        askUserFeedback(msg, btnNoLabel, 
	            new View.OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    completeTest(false);
	                }
	            },
	            btnYesLabel, new View.OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    skipTest();
	                }
	            });
	    }
    
    /**
     * Sets up a two-choice prompt: Yes always goes on the action button. No goes on the skip
     * control when a text can be set on it. Otherwise it goes on the Repeat control, whose
     * listener is then replaced by onNo, so Repeat no longer reruns the test.
     */
    protected void askUserFeedback(int msg, int btnNoLabel, View.OnClickListener onNo, int btnYesLabel, View.OnClickListener onYes)
    {
    	
    	if(txtTestMessage == null)
    	{
    		Timber.w("askUserFeedback - returning, txtTestMessage = null");
    		return;
    	}
    	
    	GFXUtils.setImageResourceSaveMem(imgCentralIcon, getTestImgIconId());
    	
		if( btnRepeat != null )
        {
			// Repeat is labeled, shown and made to rerun runTest only when it is a Button.
			if( btnRepeat instanceof Button)
        	{
	    		((Button)btnRepeat).setText(R.string.REPEAT);
	    		btnRepeat.setVisibility(View.VISIBLE);
	    		btnRepeat.setOnClickListener(new View.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(View v)
	    			{
                        runTest();
	    			}
	    		});
			}
        }
		
		txtTestMessage.setText(msg);
		
		setTextOrFindFirstTextViewInGroup(btnAction,btnYesLabel);
		
		if( !setTextOrFindFirstTextViewInGroup(btnSkip,btnNoLabel) )
		{
			if( btnRepeat != null )
			{
				setTextOrFindFirstTextViewInGroup(btnRepeat,btnNoLabel);
				btnRepeat.setOnClickListener(onNo);
			}
		}
		else
			btnSkip.setOnClickListener(onNo);
		
		btnAction.setOnClickListener(onYes);
		btnAction.setVisibility(View.VISIBLE);
		btnAction.setEnabled(true);
		
		if( txtTestTitle != null)
			txtTestTitle.setText(test.getTitle());

		//in the case of Camera Test, change the layout to show what the camera recorded
		if (test.getName().equals("TestCameraImage"))
	            changeLayoutForCameraFeedback();
		
		// When Diagnostics is missing, the listener is not told and the feedback custom view is
		// not set up.
		if(Diagnostics.get() == null)
			return;
		// The message id is resolved to its text so the listener receives readable content.
		Diagnostics.get().listener.onMessageToListener(test, MSG_ID_HW_FEEDBACK, DiagMessageType.ASK_FEEDBACK, "", gui.getString(msg), "", "", 0);

		setUpCustomViewIfConfigured(false);
    }
   
    /**
     * The layout change is posted to the UI thread, while the flag is set at once, before the
     * posted change runs. Width is set to match parent, height to wrap content, and the image is
     * center-cropped.
     */
    private void changeLayoutForCameraFeedback()
    { //in order to see what camera recorded, make the Display in the view as large as possible

        gui.runOnUiThread(new Runnable()
        {
        	@Override
        	public void run() 
        	{
        		ImageView imgView = (ImageView) gui.findViewById(imgID);
        		if (imgView == null)
        		    return;
        		
        		imgView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT; 
        		imgView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		imgView.invalidate();
        	}
        });
        
        hwImgLayoutDidChange = true; 
    }
    
    //this method is needed in order to avoid that the change in layourparams made in changeLayoutForCameraFeedback
    //may also be applied to other views
    private void changeLayoutAfterCameraFeedback()
    { 
        // Only the width goes back to wrap content; the height stays wrap content as set for the
        // camera feedback.
        gui.runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
                ImageView imgView = (ImageView) gui.findViewById(imgID);
                if (imgView == null)
                    return;
                imgView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT; 
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imgView.invalidate();
            }
        });
        hwImgLayoutDidChange = false;
    }
    
    /**
     * For a ViewGroup, only direct children are searched and the first TextView gets the text. A
     * plain TextView is set directly. Any other view, or null, yields false, which askUserFeedback
     * uses to choose where the No label goes.
     */
    protected boolean setTextOrFindFirstTextViewInGroup(View v, int nStringRes)
    {
    	boolean bSuccess = false;
    	if( v instanceof ViewGroup )
    	{
    		for( int i = 0; i < ((ViewGroup)v).getChildCount(); i++ )
    		{
    			View child = ((ViewGroup)v).getChildAt(i);
    			if( child instanceof TextView )
    			{
    				((TextView)child).setText(nStringRes);
    				bSuccess = true;
    				break;
    			}
    		}
    	}
    	else if( v instanceof TextView )
        {
			((TextView)v).setText(nStringRes);
			bSuccess = true;
        }
    	
    	return bSuccess;
    }
    
    /**
     * Hook called after every completion path and on abort; empty by default.
     */
    protected void cleanUp()
    {
    }

  
    
    protected abstract void runTest();
    
	protected void onActivityResult(int requestCode, Intent data) 
	{
	}

	protected boolean onKeyDown(int keyCode)
	{
	    return false;
	}
	
    /**
     * Returns null instead of throwing when allocation fails. Out of memory selects the
     * out-of-memory popup texts; any other error selects the generic ones.
     */
    protected Bitmap tryToCreateBitmap(int imgWidth, int imgHeight, Bitmap.Config imgFormat)
    {
        Bitmap photoRes = null;
        try
        {
            photoRes = Bitmap.createBitmap(imgWidth, imgHeight, imgFormat);
        }
        catch (java.lang.OutOfMemoryError ome)
        {
            Logger.error(TAG, "failed to create Bitmap, out of Memory", ome);
            nPopupTitleId = R.string.ERROR_TEST_OUT_OF_MEMORY_TITLE;
            nPopupBodyId = R.string.ERROR_TEST_OUT_OF_MEMORY_BODY;
            return null;
        }
        catch (Throwable e)
        {
            Logger.error(TAG, "failed to create Bitmap, some error occured", e);
            nPopupTitleId = R.string.ERROR_TEST_GENERIC_TITLE;
            nPopupBodyId = R.string.ERROR_TEST_GENERIC_BODY;
            return null;
        }
        return photoRes;
    }
    
} //HardwareTestProcedure

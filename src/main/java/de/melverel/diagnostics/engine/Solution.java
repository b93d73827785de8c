/*
 * Base for fixes and troubleshooters that a test result can point to. A caller starts one either
 * silently through runSilent or with a view container through doStart, passing a listener and the
 * triggering test. Subclasses report back through onProgress, onCompleted and onSkipped, which
 * forward to that listener, and store an outcome code with setSolutionResult.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;
import android.view.ViewGroup;

import de.melverel.diagnostics.utils.xml.SerializableObject;

public abstract class Solution extends SerializableObject {

	private static final long serialVersionUID = 2926104461325981398L;

	/**
	 * These are the outcome codes stored by setSolutionResult. The field starts at 0, which equals
	 * FAILURE.
	 */
	public static final int FAILURE = 0;
	public static final int SUCCESS = 1;
	public static final int SKIPPED = 2;
	public static final int PARTIAL_SUCCESS = 3;
	
	public interface ProgressListener {
		
		void onSolutionProgress(Solution solution, float progress);
		
		void onSolutionCompleted(Solution solution);

		void onSolutionSkipped(Solution solution);
		
		void onMessageToListener(Test test, long l, DiagMessageType msgType,
				String string, String string2, String string3,
				String string4, int value);
	}
	
	/**
	 * Set to this instance, and the listener callbacks pass it as the reported solution.
	 */
	final Solution rootOfTree = this;

	String sName;
	public String sFixResult;
	int nIdaId;
	int nDescriptionResId;

	boolean bIsProgressMeasurable;
	
	public Test triggeringTest;
	
	ProgressListener progressListener;
	
	int bWasSuccessful=0;
	/**
	 * @param bWasSuccessful the bWasSuccessful to set
	 */
	public void setSolutionResult(int bWasSuccessful) {
		this.bWasSuccessful = bWasSuccessful;
	}

	/**
	 * @return the bWasSuccessful
	 */
	public int getSolutionResult() {
		return bWasSuccessful;
	}

	public void start(ProgressListener progressListener, Test triggeringTest) {
		this.progressListener = progressListener;
		
		this.triggeringTest = triggeringTest;
		
		this.runSilent();
	}
	
	public void start(ProgressListener progressListener, Test test, ViewGroup container) {
		
		this.progressListener = progressListener;
		
		this.triggeringTest = test;
		
		if (container != null) {
			// Old views are cleared before doStart so the solution fills an empty container. A
			// null container is passed on as is.
			container.removeAllViews();
		}
		
		this.doStart(Diagnostics.get().getCurrentActivity(),
				container);
	}
	
	public void pause() {
		
	}
	
	public void resume() {
    	
    }
	
	protected abstract void doStart(Activity activity, ViewGroup container);
	
	protected abstract void runSilent();
	
	public abstract void abort();
	
	protected void onCompleted() {
		// progressListener is set only by start, so these callbacks need start to have run first.
		this.progressListener.onSolutionCompleted(rootOfTree);
	}
	
	protected void onProgress(float progress) {
		this.progressListener.onSolutionProgress(rootOfTree, progress);
	}

	protected void onSkipped() {
		this.progressListener.onSolutionSkipped(rootOfTree);
	}

	public String getDesription() {
		// A resource id of 0 marks a missing description and yields null instead of a lookup.
		if (nDescriptionResId == 0) {
			return null;
		}
		
		return Diagnostics.get().ctx.getString(nDescriptionResId);
	}
	
}

/*
 * Describes one candidate file for cleanup: its category, name, path, size, optional package name
 * and age, plus a selection flag. compareTo orders by size with the largest first, so sorting a
 * list of these puts the biggest files at the front.
 */
package de.melverel.diagnostics.engine;

import java.io.Serializable;

public class JunkFile implements Serializable, Comparable<JunkFile> {

	/**
	 * Each category carries a fixed key string that toString returns. isSafeToDel is true only for
	 * EMPTY_FILE, CACHE and RAM_FILE, because the one-argument constructor sets it false.
	 */
	public static enum Type {
		APK("JUNK_CLEANER_TYPE_APK"), 
		OLD_FILE("JUNK_CLEANER_TYPE_OLD"), 
		LARGE_FILE("JUNK_CLEANER_TYPE_LARGE"), 
		EMPTY_FILE("JUNK_CLEANER_TYPE_EMPTY", true), 
		BROWSER_HISTORY("JUNK_CLEANER_TYPE_BROWSER"), 
		DOWNLOADED("JUNK_CLEANER_TYPE_DOWN"),
		CACHE("JUNK_CLEANER_TYPE_CACHE", true),
		RAM_FILE("JUNK_CLEANER_TYPE_RAM", true);
		
		public final boolean isSafeToDel;
		
		private final String name;
		
		private Type(String s) {
	        name = s;
	        isSafeToDel = false;
	    }
		
		private Type(String s, boolean safeToDel) {
	        name = s;
	        isSafeToDel = safeToDel;
	    }
		
		public String toString() {
			return name;
		}
	}
	
	boolean isSelected;
	
	Type sType = null;
	
	String sName = null;
	String sFilePath = null;
	
	String sPackageName = null;
	
	long nSize; 
	
	long nAge;
	
	@Override
	public int compareTo(JunkFile another) {
		// The comparison is reversed: for sizes 10 and 20 this returns 1, so the size-20 file
		// sorts before the size-10 one, and equal sizes return 0.
		if (this.nSize < another.nSize) {
			return 1;
		} else if(this.nSize > another.nSize) {
			return -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Package name and age are not set here and stay null and 0 until their setters run.
	 * isSelected starts false.
	 */
	public JunkFile(Type sType, String sName, long size, String sFilePath) {
		
		this.sType = sType;
		this.sName = sName;
		this.nSize = size;
		this.sFilePath = sFilePath;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public Type getFileType() {
		return sType;
	}
	public void setFileType(Type sType) {
		this.sType = sType;
	}
	public String getFileName() {
		return sName;
	}
	public void setFileName(String sName) {
		this.sName = sName;
	}
	public long getFileSize() {
		return nSize;
	}
	public void setFileSize(long nSize) {
		this.nSize = nSize;
	}
	public String getFilePath() {
		return sFilePath;
	}
	public void setFilePath(String sName) {
		this.sFilePath = sName;
	}
	public void setPackageName(String sPackageName) {
		this.sPackageName = sPackageName;
		
	}
	
	public String getPackageName() {
		return sPackageName;
	}
	public long getAge() {
		return nAge;
	}
	public void setAge(long nAge) {
		this.nAge = nAge;
	}
	
}

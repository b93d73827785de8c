/*
 * Plain serializable data for one selectable entry in a fix's option list, holding its texts,
 * icon, issue count, fixed and selected flags and extra data, with no transient fields to restore.
 */
package de.melverel.diagnostics.engine;

import android.graphics.drawable.Drawable;

import de.melverel.diagnostics.utils.xml.SerializableObject;

public class FixOption extends SerializableObject {

    private static final long serialVersionUID = -6681376413053882301L;
    public String title;
    public String subTitle;
    public String packageName;
    public boolean isFixed;
    public boolean isSelected;
    public Drawable icon;
    public int imgResID;
    public int numIssues;
    public Object additionalData;

    @Override
    protected void initializeTransientFields() {}

}

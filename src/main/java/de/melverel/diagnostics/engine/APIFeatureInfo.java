/*
 * Holds one API feature's settings, read from XML attributes, and checks or changes that feature
 * through reflection. The constructor fills the values array from the columns named in
 * Field.DB_COLUMNS. checkFeatureForSecurity runs the checker named by METHOD on a new
 * APIFeatureChecks instance, then sets statusEval from the on or off status text.
 * toggleSecurityFeature runs the method named by TOGGLE_METHOD with an Activity. The private text
 * fields are filled only through their setters, never by the constructor.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.Serializable;

import org.xml.sax.Attributes;

/**
 * Class aggregating all information of a single API feature
 */
public class APIFeatureInfo implements Serializable {
    private static final long serialVersionUID = 5947103591587640417L;
    // possible evaluation of results
    public enum StatusEvaluation {
        OK("ok"),
        WARNING("warning"),
        PROBLEM("problem");
        public final String ID;
        public final int img_id;
        StatusEvaluation(String id) {
            ID = id;
            img_id = OSUtils.getResId("status_"+ID, R.drawable.class);
        }
    }


    // raw attribute values, indexed by Field constants
    public final String[] values;
    private String infoTitle;
    private String statusMethod;
    private String infoOn;
    private String infoOff;
    private String info;
    private String linkText;  // link text shown if the feature is enabled
    private String linkOffText; // link text shown if the feature is disabled
    private String toggleMethod = ""; // optional name of method to change the API feature (change the state)
    private String groupText = ""; // optional name of feature category
    private boolean isTurnedOn = false;
    public StatusEvaluation statusEval;

    /**
     * Each index constant is the position of its column name in DB_COLUMNS, e.g. INFO_TITLE=3
     * pairs with "info_title". A new column must be added to both at the same position, because
     * values is sized by DB_COLUMNS.length.
     */
    public interface Field {
        int INFO_ON=0, INFO_OFF=1, INFO=2, INFO_TITLE=3, LINK_TEXT=4, LINK_OFF_TEXT=5, STATUS_TEXT_ON=6, STATUS_TEXT_OFF =7, METHOD=8, TOGGLE_METHOD=9;
        String DB_COLUMNS[] =  new String[]{"info_on", "info_off", "info", "info_title", "link_text", "link_off_text", "status_text_on", "status_text_off", "method", "toggle_method"};
    }

    /**
     * Reads one attribute per column, ten in all, through XMLUtils.getAttribute with the given
     * encoding.
     */
    public APIFeatureInfo(Attributes attrs, String encoding) {
        values = new String[Field.DB_COLUMNS.length];
        for (int i=0; i<Field.DB_COLUMNS.length; i++) {
            values[i] = XMLUtils.getAttribute(attrs, Field.DB_COLUMNS[i], encoding);
        }
    }

    /**
     * The method named by the TOGGLE_METHOD value must take exactly one Activity. Any failure,
     * such as an unknown name, is only logged, and the argument is returned either way.
     */
    public APIFeatureInfo toggleSecurityFeature(APIFeatureInfo securityFeature, Activity context) {
        try {
            Class<?> c = Class.forName("de.melverel.diagnostics.utils.os.APIFeatureChecks");
            Object o = c.newInstance();
            c.getDeclaredMethod(securityFeature.values[Field.TOGGLE_METHOD], Activity.class ).invoke(o, context);
        }
        catch(Exception ex) {
            Logger.dbg("toggle API feature: "+ex);
        }
        return securityFeature;
    }

    /**
     * The checker named by the METHOD value must take and return an APIFeatureInfo, and its result
     * replaces securityFeature. If the checker throws, the object passed in is returned unchanged.
     */
    public APIFeatureInfo checkFeatureForSecurity(APIFeatureInfo securityFeature) {
        try {
            Class<?> c = Class.forName("de.melverel.diagnostics.utils.os.APIFeatureChecks");
            Object o = c.newInstance();
            securityFeature = (APIFeatureInfo) c.getDeclaredMethod(securityFeature.values[Field.METHOD], APIFeatureInfo.class).invoke(o, securityFeature);
            // Chooses STATUS_TEXT_ON or STATUS_TEXT_OFF from this object's values by the turned-on
            // state. valueOf accepts only an exact constant name; on any other text the exception
            // is logged and statusEval is left as it was.
            securityFeature.statusEval = StatusEvaluation.valueOf(values[securityFeature.isTurnedOn()?Field.STATUS_TEXT_ON:Field.STATUS_TEXT_OFF]);
        }
        catch(Exception ex) {
            Logger.dbg("check API feature: "+ex);
        }
        return securityFeature;
    }

    public String getInfoTitle() { return infoTitle; }
    public String getInfoOn() { return infoOn; }
    public void setInfoOn(String infoOn) { this.infoOn = infoOn; }
    public String getInfoOff() { return infoOff; }
    public String getLinkText() { return linkText; }
    public void setLinkText(String linkText) { this.linkText = linkText; }
    public String getLinkOffText() { return linkOffText; }
    public void setLinkOffText(String linkOffText) { this.linkOffText = linkOffText; }
    public void setInfoOff(String infoOff) { this.infoOff = infoOff; }
    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }
    public void setInfoTitle(String infoTitle) { this.infoTitle = infoTitle; }
    public boolean isTurnedOn() { return isTurnedOn; }
    public void setTurnedOn(boolean isTurnedOn) { this.isTurnedOn = isTurnedOn; }
    public String getStatusMethod() { return statusMethod; }
    public void setStatusMethod(String statusMethod) { this.statusMethod = statusMethod; }
    public String getToggleMethod() { return toggleMethod; }
    public void setToggleMethod(String toggleMethod) { this.toggleMethod = toggleMethod; }
    public String getGroup() { return groupText; }
    public void setGroupText(String groupText) {
        this.groupText = groupText;
    }

}

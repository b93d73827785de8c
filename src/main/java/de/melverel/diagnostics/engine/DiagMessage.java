/*
 * Carries one message from a test to the listener: its kind, title and text, the two answer
 * labels, an image resource id, and the ids of the message and of its caller.
 */
package de.melverel.diagnostics.engine;

import java.io.Serializable;

/**
 * The fields are package-private, so code in this package can set them without the setters.
 * Serializing an instance also serializes test, which must then be Serializable or null.
 */
public class DiagMessage implements Serializable {

    Test test;
    long messageID;
    DiagMessageType type;
    String title;
    String msg;
    String yesText;
    String noText;
    int imgResID;
    long callerID;

    public Test getTest() { return test; }
    public void setTest(Test test) { this.test = test; }

    public long getMessageID() { return messageID; }
    public void setMessageID(long messageID) {
        this.messageID = messageID;
    }

    public DiagMessageType getType() {
        return type;
    }
    public void setType(DiagMessageType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getYesText() {
        return yesText;
    }
    public void setYesText(String yesText) {
        this.yesText = yesText;
    }

    public String getNoText() {
        return noText;
    }
    public void setNoText(String noText) {this.noText = noText;}

    public int getImgResID() {
        return imgResID;
    }
    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }

    public long getCallerID() {
        return callerID;
    }
    public void setCallerID(long callerID) { this.callerID = callerID; }

    /**
     * Stores every argument as given, with no checks, so null texts or a null test are kept as
     * they are.
     */
    public DiagMessage (Test test, long messageID, DiagMessageType type, String title, String msg,
                        String yesText, String noText, int imgResID, long callerID) {
        this.test = test;
        this.messageID = messageID;
        this.type = type;
        this.title = title;
        this.msg = msg;
        this.yesText = yesText;
        this.noText = noText;
        this.imgResID = imgResID;
        this.callerID = callerID;
    }
}

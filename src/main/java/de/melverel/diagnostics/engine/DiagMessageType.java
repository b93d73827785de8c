/*
 * Lists the kinds of diagnostic message, each with a byte ID from 0 to 9 in declaration order.
 */
package de.melverel.diagnostics.engine;

public enum DiagMessageType {
    INFO("", (byte)0x0),
    YESORNO("", (byte)0x1),
    ERROR("", (byte)0x2),
    PROGRESS("", (byte)0x3),
    SHOW_INSTRUCTIONS("", (byte)0x4),
    ASK_FEEDBACK("", (byte)0x5),
    PROGRESSBAR("", (byte)0x6),
    PROGRESSBARUPDATE("", (byte)0x7),
    INFOWITHTIMEOUT("", (byte)0x8),
    REQUESTFEATURE("", (byte)0x9);

    private final String name;
    private final byte ID;

    /**
     * Every constant gets an empty name, so toString returns an empty string for each of them.
     */
    DiagMessageType(String s, byte ID) {name = s; this.ID = ID;}
    public String toString() {return this.name;}
    public byte getID() {return this.ID;}
}

package de.melverel.diagnostics.utils.network;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable record of one scanned access point.
 */
public class WifiInfoObject implements Serializable {

    private String SSID;
    private int channel;
    private int level;
    private int frequency;
    private int dBm;
    /**
     * Only set by the constructor and only read by toJSON.
     */
    private int dBmPercentage;
    /**
     * Public so callers can read it directly; setConnected and getConnected reach the same field.
     */
    public boolean isConnected;
    private String capabilities;
    private int channelWidth;
    private String BSSID;

    /**
     * level and capabilities are not set here; they stay 0 and null until their setters are
     * called.
     */
    public WifiInfoObject(String SSID, int frequency, int channel, int dBm, int dBmPercentage, boolean isConnected, int channelWidth, String BSSID)
    {
        this.SSID = SSID;
        this.channel = channel;
        this.frequency = frequency;
        this.dBm = dBm;
        this.dBmPercentage = dBmPercentage;
        this.isConnected = isConnected;
        this.channelWidth = channelWidth;
        this.BSSID = BSSID;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String sSID) {
        this.SSID = sSID;
    }

    public void setLevel(int level){
        this.level = level;
    }

    public int getLevel(){
        return level;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getCapabilities() {
        return this.capabilities;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getdBm() {
        return dBm;
    }

    public void setdBm(int dBm) {
        this.dBm = dBm;
    }

    public void setConnected(boolean isConnected)
    { this.isConnected = isConnected; }

    public boolean getConnected() { return this.isConnected; }

    public void setChannelWidth(int channelWidth)
    {
        this.channelWidth = channelWidth;
    }

    public int getChannelWidth()
    {
        return channelWidth;
    }

    public String getBSSID()
    {
        return BSSID;
    }

    public void setBSSID(String BSSID)
    {
        this.BSSID = BSSID;
    }

    /**
     * Returns the fields as a JSON string, or "" if building it fails.
     */
    public String toJSON()
    {
        JSONObject object = new JSONObject();
        try {
            // Putting a null value removes the key, so a null SSID, capabilities or BSSID is left
            // out of the output.
            object.put("SSID", getSSID());
            object.put("capabilities", this.capabilities);
            object.put("channel", this.channel);
            object.put("channelWidth", this.channelWidth);
            object.put("dBm", this.dBm);
            object.put("dBmPercentage", this.dBmPercentage);
            object.put("frequency", this.frequency);
            object.put("isConnected", this.isConnected);
            object.put("level", this.level);
            object.put("BSSID", this.BSSID);

            return object.toString();

        } catch (JSONException e)
        {
            e.printStackTrace();

            return "";
        }
    }
}

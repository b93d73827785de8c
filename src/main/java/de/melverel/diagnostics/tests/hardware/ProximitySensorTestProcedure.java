/*
 * Runs a proximity sensor check. It logs every sensor the device reports, shows a generic
 * instruction screen, then waits for a proximity reading of zero before a timer runs out. runTest
 * builds the sensor list that isSensorSupported searches, starts the timeout timer, and only then
 * registers the listener. isResultImpossible links the two paths: runTest sets it true, a zero
 * reading sets it false, and the timer's onFinish reads it to choose between an impossible result
 * and completion. cleanUp cancels the timer and unregisters the listener, which ends both paths.
 */
package de.melverel.diagnostics.tests.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class ProximitySensorTestProcedure extends HardwareTestProcedure {


    private static final long serialVersionUID = -3057374479253436471L;
    protected int imgIconId;
    /**
     * Fixed at 5000 ms here because initialize does not read it, so the timer runs 5999 ms (5000 +
     * 999).
     */
    private long nTimeoutMsec = 5000;
    private String TAG = "ProximitySensorTest";
    /**
     * Holds one entry per device sensor in the form "name type vendor", filled by runTest and
     * searched by isSensorSupported; nothing here clears it, so a second run appends the same
     * entries again.
     */
    private ArrayList<String> supportedSensors = new ArrayList<String>();
    private transient RelativeLayout lin;
    private transient CountDownTimer timeoutTimer;
    private TestResult result = new TestResult();
    private PrintWriter pw = null;


    private VibrateSensorEventListener listener;
    /**
     * Accelerometer x, y and z samples, one entry per event, appended for as long as the listener
     * stays registered.
     */
    private ArrayList<Float> xValues = new ArrayList<Float>();
    private ArrayList<Float> yValues = new ArrayList<Float>();
    private ArrayList<Float> zValues = new ArrayList<Float>();


    @Override
    public void initialize(Attributes atts) {

        imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(atts, "test_img_res_name", "TestBrokenPixels"), "drawable", Diagnostics.get().ctx.getPackageName());
        // The four reads run in order; if one throws, the reads after it are skipped and those
        // fields keep their previous values.
        try {
            nCustomInfoViewId = XMLUtils.getAttribute(atts, "custom_layout_id_info", test.getName());
            nCustomFeedbackViewId = XMLUtils.getAttribute(atts, "custom_layout_id_feedback", test.getName());
            nCustomRunningViewId = XMLUtils.getAttribute(atts, "custom_layout_id_running", test.getName());
            customTextRunning = XMLUtils.getAttribute(atts, "custom_text_when_running", test.getName());
        }
        catch(Exception e) {
            //Text attribute is allowed not to be overridden
        }
    }

    @Override
    public void verify() throws ConfigurationException {
        // No verification in fact
    }
    
    
    @Override
    public void runTest(){
        /*Log file to store all sensor details*/
        try{
            // Opens sensors.txt in the app's files directory in append mode, so each run adds its
            // lines after those of earlier runs.
            File sensorDetails = new File(gui.getFilesDir()+File.separator+"sensors.txt");
            pw = new PrintWriter(new FileWriter(sensorDetails,true));
        }
        catch(IOException e){
            e.printStackTrace();
        }

        LayoutInflater lInflater = LayoutInflater.from(gui);
        lin = (RelativeLayout)lInflater.inflate(R.layout.test_hw_generic, test.testContainer, false);
        setUpGUIForCustomLayout(lin);


        SensorManager mSensorManager = (SensorManager) gui.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        for (Sensor sensor:deviceSensors){
            supportedSensors.add(sensor.getName()+" "+sensor.getType()+" "+sensor.getVendor());
            System.out.println("@@@@@@@@@@@@@@@@ "+sensor.getName()+" "+sensor.getType()+" "+sensor.getVendor());
            pw.write("Supported sensor: "+sensor.getName()+" "+sensor.getType()+" "+sensor.getVendor()+"\n");
        }
        
        
        pw.close();
        pw.flush();


        ImageView img = (ImageView) lin.findViewById(R.id.imageview_hw_generic_icon);
        img.setVisibility(View.VISIBLE);
        img.setImageResource(imgIconId);

        TextView txtTestInstructions = (TextView) lin.findViewById(R.id.txt_hw_generic_instructions);
        txtTestInstructions.setText(gui.getString(R.string.PROXIMITY_SENSOR_TEST_INSTRUCTION));

        Diagnostics.get().getCurrentListener().onMessageToListener(null, Diagnostics.MSG_ID_REQUEST_HIDE_NAVIGATION, DiagMessageType.REQUESTFEATURE, "", "", "", "", 0);
        isResultImpossible = true;

        // The timer starts before the listener is registered; if startSensorListener then finds no
        // proximity-like sensor, its cleanUp call cancels this timer again.
        startProximitySensorTimer();
        startSensorListener();

    }

    private void startSensorListener() {
        /* Start listeners for supported sensors*/
        SensorManager sensorManager = (SensorManager)Diagnostics.get().ctx.getSystemService(Context.SENSOR_SERVICE);
        listener = new VibrateSensorEventListener();

        // Without an accelerometer nothing is registered, and the test ends only when the timer
        // fires with isResultImpossible still true.
        if(sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size()>0) {
            sensorManager.registerListener(listener, (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)), SensorManager.SENSOR_DELAY_UI);

            // A matching keyword only gates the registration; the sensor registered is always
            // getDefaultSensor(TYPE_PROXIMITY), whichever keyword matched.
            if(isSensorSupported("prox")||isSensorSupported("gesture")||isSensorSupported("motion")){
                sensorManager.registerListener(listener, (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)), SensorManager.SENSOR_DELAY_UI);
            }
            else {
                cleanUp();
                onResultImpossible(Diagnostics.get().ctx.getString(R.string.PROXIMITY_SENSOR_TEST_NOT_DETECTED));
            }
        }
    }

    /* Check sensor availability from sensor name. Sensor name is just a keyword which can be present in actual sensor name.*/
    private boolean isSensorSupported(String sensorName){

        // Each entry is lowercased before a plain substring test, so "prox" matches an entry such
        // as "XYZ Proximity Sensor 8 Vendor"; the keyword itself must already be lowercase.
        Iterator<String> iterator = supportedSensors.iterator();
        while (iterator.hasNext()){
            if(iterator.next().toLowerCase().contains(sensorName))
                return true;
        }
        return false;
    }

    class VibrateSensorEventListener implements SensorEventListener{

        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();

            switch (sensorType){
                case Sensor.TYPE_ACCELEROMETER:
                    xValues.add(event.values[0]);
                    yValues.add(event.values[1]);
                    zValues.add(event.values[2]);
                    break;
                case Sensor.TYPE_PROXIMITY:
                    // Only an exact 0.0 counts as an object near the sensor; any other distance is
                    // printed and ignored, and the timer keeps running.
                    if(event.values[0]==0.0f) {   /*Proximity detected*/
                        isResultImpossible = false;
                        // cleanUp runs before completeTest so the timer is cancelled and its
                        // onFinish cannot report a second result.
                        cleanUp();
                        completeTest();
                    }
                    System.out.println("@@@@@@@@@@@@ prox: "+event.values[0]+" size "+event.values.length);
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }

    @Override
    protected void cleanUp() {
        super.cleanUp();

        // Calling cancel with no timer created would throw here, and this catch absorbs that so
        // the listener is still unregistered.
        try {
            timeoutTimer.cancel();
        }
        catch(Exception any) {
            //do nothing
        }
        SensorManager sensorManager = (SensorManager)gui.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(listener);
    }

    protected void startProximitySensorTimer() {
        stopFingerPressTimer();
        // Ticks once per second but does nothing on each tick; with the 5000 ms default it
        // finishes after 5999 ms.
        timeoutTimer = new CountDownTimer(nTimeoutMsec+999, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            // Reached only if cleanUp has not cancelled the timer; because the zero-reading path
            // clears isResultImpossible and also cancels the timer, this usually reports
            // impossible with sWhyImpossible.
            public void onFinish() {
                resetGUIAfterCustomLayout();
                if(isResultImpossible) {
                    onResultImpossible(sWhyImpossible);
                }
                else {
                    completeTest(true); 					
                }
            }
        };
        timeoutTimer.start();
    }

    private void stopFingerPressTimer() {
        if(timeoutTimer!=null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Used by the proximity path and passes the shared result object to the test, unlike
     * completeTest(true) in the timer.
     */
    private void completeTest() {
        resetGUIAfterCustomLayout();
        test.onCompleted(result);
    }

    @Override
    public int getTestImgIconId() {
        return imgIconId;
    }

    @Override
    public void onNestedXMLElementStarted(String localName, Attributes atts) {

    }


    @Override
    protected void initializeTransientFields() {

    }

    @Override
    public void onNestedXMLElementEnded(String localName) {

    }

    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }
}

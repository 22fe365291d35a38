/*
 * Holds a button's editable MIDI settings as nullable wrapper types, all starting null, so an
 * unset field can be told apart from a set zero or false.
 */
package it.ixretix.midicontroller.midi;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MidiButtonsPrefTempData {
    public Boolean midiFilterChecked;
    public MidiFilter midiFilter;
    public Boolean PCFilterChecked;
    public Boolean CCFilterChecked;
    public Integer [] pc;
    public Boolean [] pce;
    public Integer [] channel;
    public Integer noteValue;
    public Integer noteOct;
    public Integer noteVel;
    public Boolean noteCheck;
    public Integer nrpnType;
    public Integer nrpnMsb;
    public Integer nrpnLsb;
    public Integer nrpnValue1;
    public Integer nrpnValue2;
    public Boolean nrpnChecked;
    public String label;
    public String sysex;
    public String f7Delay;
    public Boolean rolandChecksum;
    public Integer nextInChain;
    public String bgColor;
    public List<List<CCSpecConf>> ccSpecsMM;
    public String assignedKey;

    public MidiButtonsPrefTempData(){
        midiFilterChecked=null;
        midiFilter=null;
        PCFilterChecked=null;
        CCFilterChecked=null;
        // Each of these arrays has six null slots, the same count as the ccSpecsMM entries.
        pc =new Integer[]{null,null,null,null,null,null};
        pce=new Boolean[]{null,null,null,null,null,null};
        channel=new Integer[]{null,null,null,null,null,null};
        noteValue=null;
        noteOct=null;
        noteVel=null;
        noteCheck=null;
        nrpnType=null;
        nrpnMsb=null;
        nrpnLsb=null;
        nrpnValue1=null;
        nrpnValue2=null;
        nrpnChecked=null;
        label=null;
        sysex=null;
        f7Delay=null;
        rolandChecksum=null;
        nextInChain=null;
        bgColor=null;
        Log.i("....","BEFORE SSSS1");
        // An initial capacity of 6 still gives size zero. The six add(null) calls below raise the
        // size to 6, so get(i) and set(i, list) work for indexes 0 to 5 without
        // IndexOutOfBoundsException, and each slot holds null until a list is set.
        ccSpecsMM=new ArrayList<List<CCSpecConf>>(6);
        Log.i("....","BEFORE SSSS2");
        ccSpecsMM.add(null);
        ccSpecsMM.add(null);
        ccSpecsMM.add(null);
        ccSpecsMM.add(null);
        ccSpecsMM.add(null);
        ccSpecsMM.add(null);
        Log.i("....","BEFORE SSSS3");
        assignedKey=null;
    }
}

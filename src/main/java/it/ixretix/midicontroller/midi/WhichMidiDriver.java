/*
 * Forwards each outgoing MIDI message to up to three outputs at once: a Bluetooth LE output, a USB
 * output from the kshoji drivers and a MyMMmidiSender. All three start empty and are attached or
 * removed through the setters. Each send method calls every output that is currently non-null, in
 * the order MyMMmidiSender, USB, BLE, and does nothing when none is set. Only the USB output takes
 * the cable number; the other two receive the call without it.
 */
package it.ixretix.midicontroller.midi;

import android.util.Log;

import jp.kshoji.blemidi.device.MidiOutputDevice;

public class WhichMidiDriver {
    private MidiOutputDevice midiOutputDeviceBLE;
    private jp.kshoji.driver.midi.device.MidiOutputDevice midiOutputDeviceUSB;
    /**
     * Sender writing to an Android MidiDevice input port, used alongside the two kshoji outputs.
     */
    private MyMMmidiSender mmInputPort;

    /**
     * Nothing is attached yet, so every send is a no-op until a setter supplies an output.
     */
    public WhichMidiDriver(){
        midiOutputDeviceBLE = null;
        midiOutputDeviceUSB = null;
        mmInputPort = null;
    }

    /**
     * Logs each output it uses. The same array goes to each one, with only USB given the cable.
     */
    public void sendMidiSystemExclusive(int cable, byte[] data){
        if (mmInputPort !=null){
            Log.i("BFRAG","PLUTOLO invio su MM");
            mmInputPort.sendMidiSystemExclusive(data);}
        if (midiOutputDeviceUSB!=null){
            Log.i("BFRAG","PLUTOLO invio su USB");
            midiOutputDeviceUSB.sendMidiSystemExclusive(cable, data);}
        if (midiOutputDeviceBLE!=null){
            Log.i("BFRAG","QUIQUIQUI PLUTOLO invio su BLE: size "+data.length);
            midiOutputDeviceBLE.sendMidiSystemExclusive(data);}
    }

    /**
     * No range checks happen here; each output applies its own encoding, for example
     * MyMMmidiSender builds status 0xB0 plus channel.
     */
    public void sendMidiControlChange(int cable, int channel, int function, int value){
        if (mmInputPort !=null)
            mmInputPort.sendMidiControlChange(channel, function, value);
        if (midiOutputDeviceUSB!=null)
            midiOutputDeviceUSB.sendMidiControlChange(cable, channel, function, value);
        if (midiOutputDeviceBLE!=null)
            midiOutputDeviceBLE.sendMidiControlChange(channel, function, value);
    }

    public void sendMidiProgramChange(int cable, int channel, int program){
        if (mmInputPort !=null)
            mmInputPort.sendMidiProgramChange(channel, program);
        if (midiOutputDeviceUSB!=null)
            midiOutputDeviceUSB.sendMidiProgramChange(cable, channel, program);
        if (midiOutputDeviceBLE!=null)
            midiOutputDeviceBLE.sendMidiProgramChange(channel, program);
    }

    public void sendMidiNoteOn(int cable, int channel, int note, int velocity){
        if (mmInputPort !=null)
            mmInputPort.sendMidiNoteOn(channel, note, velocity);
        if (midiOutputDeviceUSB!=null)
            midiOutputDeviceUSB.sendMidiNoteOn(cable, channel, note, velocity);
        if (midiOutputDeviceBLE!=null)
            midiOutputDeviceBLE.sendMidiNoteOn(channel, note, velocity);
    }

    public void sendMidiNoteOff(int cable, int channel, int note, int velocity){
        if (mmInputPort !=null)
            mmInputPort.sendMidiNoteOff(channel, note, velocity);
        if (midiOutputDeviceUSB!=null)
            midiOutputDeviceUSB.sendMidiNoteOff(cable, channel, note, velocity);
        if (midiOutputDeviceBLE!=null)
            midiOutputDeviceBLE.sendMidiNoteOff(channel, note, velocity);
    }

    /**
     * Each attached output builds its own full NRPN controller sequence, so with several outputs
     * the sequence is sent once per output.
     */
    public void sendNRPNMessage(int cable, int channel, int function, int value, int controlType){
        if (mmInputPort !=null)
            mmInputPort.sendNRPNMessage(channel, function, value, controlType);
        if (midiOutputDeviceUSB!=null)
            midiOutputDeviceUSB.sendNRPNMessage(cable, channel, function, value, controlType);
        if (midiOutputDeviceBLE!=null)
            midiOutputDeviceBLE.sendNRPNMessage(channel, function, value, controlType);
    }

    public void sendRPNMessage(int cable, int channel, int function, int value, int controlType){
        if (mmInputPort !=null)
            mmInputPort.sendRPNMessage(channel, function, value, controlType);
        if (midiOutputDeviceUSB!=null)
            midiOutputDeviceUSB.sendRPNMessage(cable, channel, function, value, controlType);
        if (midiOutputDeviceBLE!=null)
            midiOutputDeviceBLE.sendRPNMessage(channel, function, value, controlType);
    }

    /**
     * Each getter returns null for an output that is not attached.
     */
    public MidiOutputDevice getMidiOutputDeviceBLE() {
        return midiOutputDeviceBLE;
    }

    public jp.kshoji.driver.midi.device.MidiOutputDevice getMidiOutputDeviceUSB() {
        return midiOutputDeviceUSB;
    }

    public MyMMmidiSender getMmInputPort(){
        return mmInputPort;
    }

    /**
     * Passing null detaches this output, and later sends skip it; the other setters behave the
     * same way.
     */
    public void setMidiOutputDeviceBLE(MidiOutputDevice midiOutputDeviceBLE) {
        this.midiOutputDeviceBLE = midiOutputDeviceBLE;
    }

    public void setMidiOutputDeviceUSB(jp.kshoji.driver.midi.device.MidiOutputDevice midiOutputDeviceUSB) {
        this.midiOutputDeviceUSB = midiOutputDeviceUSB;
    }

    public void setMmInputPort(MyMMmidiSender mmInputPort){
        this.mmInputPort = mmInputPort;
    }


}

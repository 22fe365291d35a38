/*
 * Sends MIDI channel, system and RPN/NRPN messages to one input port of an Android MidiDevice
 * through a single shared instance. The three-argument getInstance builds that instance once from
 * a device, a port index and the activity. setDeviceAndOpenInput or reOpenInputPort can later swap
 * the device or the port. Each send method packs the status and data bytes into a buffer and
 * writes them to the open port. With no port open, it instead posts an error-toast message to the
 * activity's handler.
 */
package it.ixretix.midicontroller.midi;

import android.graphics.Color;
import android.media.midi.MidiDevice;
import android.media.midi.MidiInputPort;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;
import it.ixretix.midicontroller.graphics.ToastType;

import java.io.IOException;

public class MyMMmidiSender {

    /**
     * Device whose input port receives every message; it is changed only through
     * setDeviceAndOpenInput.
     */
    private MidiDevice device;
    private MidiInputPort inputPort;
    /**
     * Port number last passed to setDeviceAndOpenInput and opened on device.
     */
    private int cableId;
    private MidiCommanderDrawer activity;
    /**
     * Shared instance; it stays null until the three-argument getInstance runs.
     */
    private static MyMMmidiSender instance;
    /**
     * Red bottom toast carrying the errorCID string. It is sent as the message payload whenever a
     * send finds no open port.
     */
    private ToastType tt;
    private Handler eventHandler;

    /**
     * Only the first call's arguments take effect. Later calls return the existing instance
     * unchanged, so changing device afterwards goes through setDeviceAndOpenInput.
     */
    public static MyMMmidiSender getInstance(int cableId, MidiDevice device, MidiCommanderDrawer activity) {
        if (instance == null)
            instance = new MyMMmidiSender(cableId, device, activity);
        return instance;
    }

    private MyMMmidiSender(int cableId, MidiDevice device, MidiCommanderDrawer activity) {

        this.activity=activity;
        if (this.device != null)
            try {
                this.device.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        this.setDeviceAndOpenInput(cableId,device);
        tt=new ToastType(activity.getResources().getString(R.string.errorCID),
                Gravity.BOTTOM, 0, 0, Color.RED);
        this.eventHandler=activity.getMidiInputEventHandler();

    }

    public void setDeviceAndOpenInput(int cableId, MidiDevice device) {
        this.cableId = cableId;
        this.device = device;
        // Uses the cableId just stored, so the open port always matches the recorded number.
        this.reOpenInputPort(this.cableId);
    }

    public void reOpenInputPort(int cableId) {
        // With no device, the current port is left as it is and nothing new is opened.
        if (this.device == null) return;
        // The previous port is released before the reference is replaced, so switching ports does
        // not leave the old one open.
        this.closeInputPort();
        // A port that cannot be opened leaves null here, which makes every send post the error
        // toast instead of writing.
        this.inputPort = this.device.openInputPort(cableId);
    }
    /**
     * IO errors while closing are printed and otherwise ignored.
     */
    public void closeInputPort() {
        try {
            if (this.inputPort != null)
                this.inputPort.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the whole array exactly as given and adds no 0xF0/0xF7 framing, so callers supply a
     * complete message.
     */
    public void sendMidiSystemExclusive(byte[] data) {
        try {
            // Message code 5 with tt as its payload asks the activity handler to show the error
            // toast, and the data is dropped.
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                 inputPort.send(data, 0, data.length);
        } catch (IOException e) {
            Log.i("MyMMSEND","PLUTOLO in invio da MyMMSend EXCEPTION: "+e.toString());
            e.printStackTrace();
        }
    }
    public void sendMidiNoteOff(int channel, int note, int velocity) {

            // Only the first three bytes of this 32-byte buffer are sent. The status is 0x80 plus
            // channel, so channel 3 gives 0x83, and channel must be 0..15 to stay a note-off
            // status.
            final byte[] data = new byte[32];
            data[0]=(byte)(0x80+channel);
            data[1]=(byte)note;
            data[2]=(byte)velocity;
            try {
                if (inputPort==null)
                    eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
                else
                    inputPort.send(data, 0, 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
    public void sendMidiNoteOn(int channel, int note, int velocity) {
        final byte[] data = new byte[32];
        data[0]=(byte)(0x90+channel);
        data[1]=(byte)note;
        data[2]=(byte)velocity;
        try {
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                inputPort.send(data, 0, 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void sendMidiPolyphonicAftertouch(int channel, int note, int pressure) {
        final byte[] data = new byte[32];
        data[0]=(byte)(0xA0+channel);
        data[1]=(byte)note;
        data[2]=(byte)pressure;
        try {
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                inputPort.send(data, 0, 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void sendMidiControlChange(int channel, int function, int value) {
        final byte[] data = new byte[32];
        // The cast keeps only the low eight bits without masking, so callers keep function (the
        // controller number) and value within 0..127.
        data[0]=(byte)(0xB0+channel);
        data[1]=(byte)function;
        data[2]=(byte)value;
        try {
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                inputPort.send(data, 0, 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendMidiProgramChange(int channel, int program) {
        final byte[] data = new byte[32];
        // Program change has a single data byte, so only two bytes go to the port.
        data[0]=(byte)(0xC0+channel);
        data[1]=(byte)program;

        try {
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                inputPort.send(data, 0, 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void sendMidiChannelAftertouch(int channel, int pressure) {
        final byte[] data = new byte[32];
        data[0]=(byte)(0xD0+channel);
        data[1]=(byte)pressure;

        try {
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                inputPort.send(data, 0, 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void sendMidiPitchWheel(int channel, int amount) {
        final byte[] data = new byte[32];
        data[0]=(byte)(0xE0+channel);
        // Splits a 14-bit amount into LSB then MSB, seven bits each. The centre value 8192 gives
        // 0x00, 0x40, and 16383 gives 0x7F, 0x7F.
        data[1]=(byte)(amount & 0x7f);
        data[2]=(byte)(amount>>7);

        try {
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                inputPort.send(data, 0, 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendMidiSingleByte(int code) {
        final byte[] data = new byte[32];
        // The code is sent as one lone byte; only its low eight bits survive the cast.
        data[0]=(byte)code;

        try {
            if (inputPort==null)
                eventHandler.sendMessage(Message.obtain(eventHandler, 5, tt));//show toast
            else
                inputPort.send(data, 0, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the parameter with controllers 101 and 100 and writes the value through data entry.
     * It then sends 127 to both selectors, so the port receives three or four control changes plus
     * the closing two.
     */
    public void sendRPNMessage(int channel, int parameterMsb, int parameterLsb, int value) {
        sendMidiControlChange(channel, 101, parameterMsb & 0x7f);
        sendMidiControlChange(channel, 100, parameterLsb & 0x7f);
        // Values above 127 are split: 300 gives 2 on controller 6 and 44 on controller 38. Values
        // 0..127 send only controller 6 carrying the value itself.
        int msb = value >> 7;
        if (msb > 0) {
            sendMidiControlChange(channel, 6, msb & 0x7f);
            sendMidiControlChange(channel, 38, value & 0x7f);
        } else {
            sendMidiControlChange(channel, 6, value & 0x7f);
        }
        // 127 on both selector controllers is the RPN null, after which further data entry
        // messages change no parameter.
        sendMidiControlChange(channel, 101, 0x7f);
        sendMidiControlChange(channel, 100, 0x7f);
    }

    /**
     * Same sequence as sendRPNMessage but selected through controllers 99 and 98; the closing pair
     * still goes to 101 and 100.
     */
    public void sendNRPNMessage(int channel, int parameterMsb, int parameterLsb, int value) {
        sendMidiControlChange(channel, 99, parameterMsb & 0x7f);
        sendMidiControlChange(channel, 98, parameterLsb & 0x7f);
        int msb = value >> 7;
        if (msb > 0) {
            sendMidiControlChange(channel, 6, msb & 0x7f);
            sendMidiControlChange(channel, 38, value & 0x7f);
        } else {
            sendMidiControlChange(channel, 6, value & 0x7f);
        }
        sendMidiControlChange(channel, 101, 0x7f);
        sendMidiControlChange(channel, 100, 0x7f);
    }

    /**
     * Returns null until the three-argument getInstance has been called.
     */
    public static MyMMmidiSender getInstance() {
        return  instance;
    }

}

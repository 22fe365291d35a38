/*
 * Decodes each incoming MIDI packet and passes it to the OnMMmidiInputEventListener callback for
 * its message kind, which subclasses implement. onSend reads the status from index 1 and the data
 * bytes from indices 2 and 3 without using offset or count, splitting the status into a function
 * code (high nibble) and a channel (low nibble). Every callback gets 0 as its cable argument.
 * getByteBinaryString is a separate helper that prints a byte's bits.
 */
package it.ixretix.midicontroller.midi;

import android.media.midi.MidiReceiver;
import android.util.Log;

import java.io.IOException;

//TODO not used CABLE PARAM
public abstract class MyMMmidiReceiver extends MidiReceiver implements OnMMmidiInputEventListener {
    @Override
    public void onSend(byte[] message, int offset, int count, long timestamp) throws IOException {
        int alive = message.length;

        // The packet needs at least four bytes, or indexing throws ArrayIndexOutOfBoundsException;
        // status 0x93 gives channel 3 and function code 9, Note On.
        int operation = message[1] & 0x0F;
        int midiFunctionCode = ((message[1] >> 4) & 0x0F);
        int midiByteOne = message[2] & 0XFF; //Mascherando con 0xFF si evita il segno dei byte

        int midiByteTwo = message[3] & 0XFF;


        Log.i("MMidiReceiver","operazione: "+operation + ":"+ midiFunctionCode + " count: "+ count);

        switch (midiFunctionCode) {
            // MiscellaneousFunctionCodes
            case 0x0:
                onMidiMiscellaneousFunctionCodes(0,
                        (message[1] & 0xFF), midiByteOne, midiByteTwo);
                break;
            // CableEvents
            case 0x1:
                onMidiCableEvents(0, message[1] & 0xFF, midiByteOne, midiByteTwo);
                break;

            // SystemCommonMessageTwo
            case 0x2:
                onMidiSystemCommonMessage(0, new byte[] { (byte) (message[1] & 0xFF), (byte) midiByteOne});
                break;

            // SystemCommonMessageThree
            case 0x3:
                onMidiSystemCommonMessage(0, new byte[] { (byte) (message[1] & 0xFF), (byte) midiByteOne, (byte) midiByteTwo});
                break;

            // NoteOff
            case 0x8:
                onMidiNoteOff(0, operation, midiByteOne, midiByteTwo);
                break;

            // NoteOn
            case 0x9:
                // Note On with velocity 0 is reported as Note Off, as MIDI defines.
                if (midiByteTwo == 0) { // Velocity 0
                    onMidiNoteOff(0, operation, midiByteOne, midiByteTwo);
                } else {
                    onMidiNoteOn(0, operation, midiByteOne, midiByteTwo);
                }
                break;

            // PolyphonicAftertouch
            case 0xa:
                onMidiPolyphonicAftertouch(0, operation, midiByteOne, midiByteTwo);
                break;

            // ControlChange
            case 0xb:
                onMidiControlChange(0, operation, midiByteOne, midiByteTwo);
                break;

            // ProgramChange
            case 0xc:
                Log.i("Midi Receiver", "ricevuto messaggio midi onMidiNotePC....: ");
                onMidiProgramChange(0, operation, midiByteOne);
                break;

            // ChannelAftertouch
            case 0xd:
                Log.i("Midi Receiver", "ricevuto messaggio midi onMidiChanAfter....: ");
                onMidiChannelAftertouch(0, operation, midiByteOne);
                break;

            // PitchWheel
            case 0xe:
                // 14-bit bend with data byte two as the high seven bits: bytes 0x00 and 0x40 give
                // 8192, the centre.
                onMidiPitchWheel(0, operation, (midiByteTwo << 7) | midiByteOne);
                break;

            // SingleByte
            case 0xf:
                Log.i("Midi Receiver", "ricevuto messaggio midi onMidiSingleByte....: ");
                  onMidiSingleByte(0, (message[1] & 0xFF));
                break;


            // Function codes 4 to 7 land here and are dropped.
            default:
                break;
        }//end switch



    }

    // stampa PER DEBUG
    public static String getByteBinaryString(byte b) {
        // Bits are appended from bit 0 upward, so the string reads least significant bit first:
        // 0x01 gives "10000000".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= 7; i++) {
            sb.append((b >>> i) & 0x1);
        }
        return sb.toString();
    }
}

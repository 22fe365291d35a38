package it.ixretix.midicontroller.midi;

import android.util.Log;

import it.ixretix.midicontroller.graphics.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds framed SysEx byte arrays from hex strings.
 */
public class MidiUtil {


    //ONLY FOR ROLAND SYSEX = 41
    //Program to calculate checksum of data in input. The checksum is based on the DIRECT ADRESS.
    public static int computeRolandChecksum(byte[] data){

        // Sums every byte from index 4 to the end. Arrays of 4 bytes or fewer return 0.
        int remaining = data.length;
        int sum = 0;
        for(int i = 4; remaining>4; i++, remaining--){
            sum = sum + data[i];
        }

        // The checksum makes data plus checksum a multiple of 128. Data 40 00 7F 00 sums to 191,
        // which masks to 63, so the checksum is 65.
        sum = sum & 0x7F;

        if(sum != 0) sum = 0x80 - sum;

        return sum;

    }

    /**
     * If specified roland (otherwise standard sysex)
     * the data is processed with the checksum of roland
     *
     * @param sysex String from settings
     * @param isRoland - if so and the data starts with 41, the Roland checksum is appended
     * @return final byte array to send
     */
    public static byte[] finalSysexByteArray(String sysex, boolean isRoland){
        byte[] byteUp;
        byte[] finalSysex;
        try {
            //SysEx here is already correctly converted
            byteUp  = Util.hexStringToByteArray(sysex); //Full byteArray
            //First F0 last F7
            //ROLAND checksum algorithm
            if(isRoland && sysex.startsWith("41")) {
                // The input carries no F0/F7 framing. The checksum goes just before the closing
                // F7.
                int checkSum = computeRolandChecksum(byteUp);
                finalSysex = new byte[1+byteUp.length+1+1];
                finalSysex[0] = (byte) 0xF0;
                //flatten
                System.arraycopy(byteUp, 0, finalSysex, 1, byteUp.length);
                finalSysex[finalSysex.length-2] = (byte) checkSum;
                finalSysex[finalSysex.length-1] = (byte) 0xF7;

            } else {
                // Standard sysex algo
                finalSysex = new byte[byteUp.length+1+1];
                finalSysex[0] = (byte) 0xF0;
                //flatten
                System.arraycopy(byteUp, 0, finalSysex, 1, byteUp.length);
                finalSysex[finalSysex.length-1] = (byte) 0xF7;

            }

        } catch (Exception e1){
            // Any conversion failure returns a single zero byte instead of a framed message.
            Log.i("MIDI UTIL", "CCC PROBLEMA CONVERSIONE");
            finalSysex = new byte [1];
        }
        return finalSysex;
    }


    public static List<byte[]> sysexChunksByteArray(String sysex,  boolean isRoland){
        List<byte[]> sysexList = new ArrayList<>();
        // Splits only on uppercase "F7F0", and each chunk is framed on its own. Trailing empty
        // chunks are dropped by split.
        String[] splitSysex = sysex.split("F7F0");
        for (int i = 0; i < splitSysex.length; i++){
            sysexList.add(MidiUtil.finalSysexByteArray(splitSysex[i], isRoland));
        }
        return sysexList;
    }


}

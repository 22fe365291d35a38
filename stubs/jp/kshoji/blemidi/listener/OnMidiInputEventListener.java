/* Stand-in for the BLE MIDI library's listener (no registry serves it); written from its callers. */
package jp.kshoji.blemidi.listener;

import jp.kshoji.blemidi.device.MidiInputDevice;

public interface OnMidiInputEventListener {
    void onMidiSystemExclusive(MidiInputDevice sender, byte[] systemExclusive);

    void onMidiNoteOff(MidiInputDevice sender, int channel, int note, int velocity);

    void onMidiNoteOn(MidiInputDevice sender, int channel, int note, int velocity);

    void onMidiPolyphonicAftertouch(MidiInputDevice sender, int channel, int note, int pressure);

    void onMidiControlChange(MidiInputDevice sender, int channel, int function, int value);

    void onMidiProgramChange(MidiInputDevice sender, int channel, int program);

    void onMidiChannelAftertouch(MidiInputDevice sender, int channel, int pressure);

    void onMidiPitchWheel(MidiInputDevice sender, int channel, int amount);

    void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int timing);

    void onMidiSongSelect(MidiInputDevice sender, int song);

    void onMidiSongPositionPointer(MidiInputDevice sender, int position);

    void onMidiTuneRequest(MidiInputDevice sender);

    void onMidiTimingClock(MidiInputDevice sender);

    void onMidiStart(MidiInputDevice sender);

    void onMidiContinue(MidiInputDevice sender);

    void onMidiStop(MidiInputDevice sender);

    void onMidiActiveSensing(MidiInputDevice sender);

    void onMidiReset(MidiInputDevice sender);

    void onRPNMessage(MidiInputDevice sender, int channel, int function, int value);

    void onNRPNMessage(MidiInputDevice sender, int channel, int function, int value);
}

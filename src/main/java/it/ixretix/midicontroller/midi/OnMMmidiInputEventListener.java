package it.ixretix.midicontroller.midi;

/**
 * Callbacks for incoming MIDI, each tagged with the cable it arrived on. Channel voice messages
 * come with channel, note or controller and value already separated. System exclusive and system
 * common messages come as byte arrays. RPN and NRPN changes come with function, value and a
 * controller type. The final two callbacks pass three raw bytes.
 */
public interface OnMMmidiInputEventListener {
	public void onMidiNoteOff(int cable, int channel, int note, int velocity);
	public void onMidiNoteOn(int cable, int channel, int note, int velocity);
	public void onMidiPolyphonicAftertouch(int cable, int channel, int note, int pressure);
	public void onMidiControlChange(int cable, int channel, int function, int value);
	public void onMidiProgramChange(int cable, int channel, int program);
	public void onMidiChannelAftertouch(int cable, int channel, int pressure);
	public void onMidiPitchWheel(int cable, int channel, int amount);
	public void onMidiSystemExclusive(int cable, byte[] systemExclusive);
	public void onMidiSystemCommonMessage(int cable, byte[] bytes);
	public void onMidiSingleByte(int cable, int byte1);
	public void onMidiRPNReceived(int cable, int channel, int function, int value, int controllerType);
	public void onMidiNRPNReceived(int cable, int channel, int function, int value, int controllerType);
	public void onMidiMiscellaneousFunctionCodes(int cable, int byte1, int byte2, int byte3);
	public void onMidiCableEvents(int cable, int byte1, int byte2, int byte3);
}

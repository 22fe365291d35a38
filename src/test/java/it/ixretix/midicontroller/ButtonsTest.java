/*
 * Checks what pressing a setup button sends over USB MIDI, how a press reaches several devices or
 * comes from a hardware key, and how the button grid, copy, move, insert, reset and MIDI learn
 * change the stored setup. Each test writes DEFAULT*BUT<n> keys into the setup preferences before
 * start(), drives the UI, and then compares either the stored keys or the outgoing traffic. That
 * traffic is written as space-separated 4-byte USB-MIDI event packets, each one a code-index byte
 * followed by up to three MIDI bytes.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ButtonsTest extends AppTest {

    private Button button(int number) {
        return (Button) activity.findViewById(number);
    }

    @Test
    public void aPressSendsTheButtonsMidiInOrderThenItsChainAndReleaseSendsNoteOff() throws Exception {
        // Button 1 gets a SysEx, CC1 and PC on slot 0, a PC on slot 1, a note, an NRPN and a chain
        // to button 2, so one press exercises every message kind in its order.
        setups().edit().putString("DEFAULT*BUT1SYSEX", "4110421240007F00").putString("DEFAULT*BUT1DELAY", "0")
                .putInt("DEFAULT*BUT1PC", 5).putInt("DEFAULT*BUT1CC1T", 7).putInt("DEFAULT*BUT1CC1V", 100)
                .putBoolean("DEFAULT*BUT1CC2E", false).putBoolean("DEFAULT*BUT1PCE1", true)
                .putInt("DEFAULT*BUT1PC1", 9).putInt("DEFAULT*BUT1CHANNEL1", 3)
                .putBoolean("DEFAULT*BUT1NOTEENABLED_PREFIX", true).putInt("DEFAULT*BUT1NOTEVALUE_PREFIX", 2)
                .putInt("DEFAULT*BUT1NOTEOCTAVE_PREFIX", 3).putInt("DEFAULT*BUT1NOTEVELOCITY_PREFIX", 90)
                .putBoolean("DEFAULT*BUT1NRPNENABLED_PREFIX", true).putInt("DEFAULT*BUT1NRPNMSB_PREFIX", 1)
                .putInt("DEFAULT*BUT1NRPNLSB_PREFIX", 2).putInt("DEFAULT*BUT1NRPNVALUE2_PREFIX", 64)
                .putInt("DEFAULT*BUT1CHAINEXT", 2).commit();
        // ShowOutgoing makes the app toast what it sends, and the test reads the release's
        // note-off from that toast.
        globals().edit().putBoolean("ShowOutgoing", true).commit();
        start();
        // A task that waits on this latch is queued on the buttons' executor first, so the press
        // and the release queue behind it and nothing goes out until countDown; the pressed
        // drawable and the toast can therefore be checked before any packet is sent.
        CountDownLatch earlier = new CountDownLatch(1);
        ((ExecutorService) ReflectionHelpers.getField(MidiCommanderDrawer.buttonsFragment, "executor")).execute(() -> {
            try {
                earlier.await(); // an earlier click still sending
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        touch(button(1), MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.setup_button_pressed_led, org.robolectric.Shadows.shadowOf(button(1).getBackground()).getCreatedFromResId());
        touch(button(1), MotionEvent.ACTION_UP); // a quick tap
        assertEquals("1:  NOTE(D3, 90) OFF", toast());
        // Opening the latch lets the queued sends run. In the expected list, CC 99 and 98 select
        // NRPN 1/2, CC 6 carries 64, and CC 101 and 100 at 127 then deselect it.
        earlier.countDown();
        // The stored SysEx has no F0 or F7. Framed, it reads F0 41 10 42 12 40 00 7F 00 41 F7 and
        // is cut into three 3-byte packets with code 4 and one 2-byte end packet with code 6. The
        // checksum is 128 minus the sum of 40 00 7F 00 mod 128: 191 mod 128 = 63, and 128 − 63 =
        // 65 = 0x41.
        assertEquals("04F04110 04421240 04007F00 0641F700" // Roland SysEx with its checksum
                + " 0BB00764 0CC00500 0CC30900" // slot 0 CC1 and PC, slot 1 PC on channel 3
                + " 09903E5A" // note D, octave 3: 2 + 36 + 24 = 62
                + " 0BB06301 0BB06202 0BB00640 0BB0657F 0BB0647F" // NRPN 1/2 = 64
                + " 08803E5A" // the release's note off follows the note on
                + " 0BB00000 0BB02000 0CC00000", sent(19)); // button 2, by default
    }

    @Test
    public void sentToAllEachAttachedDeviceReceivesAPressOnceAndItsRelease() throws Exception {
        // With SendToAllUsbConnectedDevices on, each press goes to every attached output rather
        // than to one.
        globals().edit().putBoolean("SendToAllUsbConnectedDevices", true).commit();
        setups().edit().putBoolean("DEFAULT*BUT3CC1E", false).putBoolean("DEFAULT*BUT3CC2E", false).putInt("DEFAULT*BUT3PC", 33)
                .putBoolean("DEFAULT*BUT3NOTEENABLED_PREFIX", true).putInt("DEFAULT*BUT3NOTEVALUE_PREFIX", 0)
                .putInt("DEFAULT*BUT3NOTEOCTAVE_PREFIX", 3).putInt("DEFAULT*BUT3NOTEVELOCITY_PREFIX", 100).commit();
        // Attaching this device before start() makes two outputs, as the size check below
        // confirms.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(usbMidiDevice("/dev/bus/usb/001/003"), true);
        start();
        touch(button(3), MotionEvent.ACTION_DOWN);
        touch(button(3), MotionEvent.ACTION_UP);
        assertEquals(2, activity.myGetAllMidiOutputDevice().size());
        for (jp.kshoji.driver.midi.device.MidiOutputDevice device : activity.myGetAllMidiOutputDevice()) {
            // Each device's own connection is read for exactly three packets, so a device that got
            // the press twice or not at all fails here; PC 33 is 0x21.
            assertEquals("0CC02100 09903C64 08803C64", sent(device.getUsbConnection(), 3)); // PC 33, note 60 on and off
        }
    }

    @Test
    public void aHardwareKeyPressesItsButton() throws Exception {
        setups().edit().putString("DEFAULT*BUT3KEY", "A").putBoolean("DEFAULT*BUT3CC1E", false)
                .putBoolean("DEFAULT*BUT3CC2E", false).putInt("DEFAULT*BUT3PC", 33).commit();
        start();
        // A key-up for A alone fires button 3, whose only enabled message is PC 33.
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("0CC02100", sent(1));
    }

    @Test
    public void pagesAndButtonCountsChangeTheGridAndStayInTheSetup() {
        // 30 buttons at 20 per page make two pages: 1 to 20, then 21 to 30.
        setups().edit().putInt("DEFAULT*NBUTTONS_PREFIX", 30).putInt("DEFAULT*MAXSHOW_NBUTTONS_PREFIX", 20).commit();
        start();
        assertTrue(button(20) != null && button(21) == null);
        activity.findViewById(R.id.plusButton).performClick();
        idle();
        assertTrue(button(21) != null && button(30) != null && button(20) == null);
        activity.findViewById(R.id.minusButton).performClick();
        idle();
        menu(0, 37); // edit mode
        contextMenu(activity.findViewById(R.id.settingsButton), 1); // buttons per page
        pickValue(10);
        assertEquals(10, activity.maxShownButtons());
        assertTrue(button(10) != null && button(11) == null);
        contextMenu(activity.findViewById(R.id.settingsButton), 0); // number of buttons
        pickValue(12);
        assertEquals(12, setups().getInt("DEFAULT*NBUTTONS_PREFIX", 0));
    }

    private static int stored(String key) {
        // Returns -9 for a missing key, which tells a removed button apart from a chain link
        // stored as -1 for none.
        return setups().getInt("DEFAULT*" + key, -9);
    }

    /**
     * Long-presses a button in edit mode, chooses entry index of its menu and a destination.
     */
    private void buttonMenu(int number, int index, int destination) throws InterruptedException {
        contextMenu(button(number), index);
        // A destination of 0 skips the picker, since reset has no target.
        if (destination > 0) {
            pickValue(destination);
        }
        // The wait ends once the latest dialog is no progress dialog or is closed, so the stored
        // keys are read only after that work is done.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void copyMoveInsertAndResetKeepTheStoredButtonsAndTheirChainLinks() throws Exception {
        // Buttons 1 and 2 form a chain 1 → 2 headed by 1; button 3 is outside it.
        setups().edit().putInt("DEFAULT*BUT1PC", 11).putInt("DEFAULT*BUT1CHAINEXT", 2).putInt("DEFAULT*BUT1CHAINHEAD", 1)
                .putInt("DEFAULT*BUT2PC", 22).putInt("DEFAULT*BUT2CHAINPREV", 1).putInt("DEFAULT*BUT2CHAINEXT", 0)
                .putInt("DEFAULT*BUT2CHAINHEAD", 1).putInt("DEFAULT*BUT3PC", 33).commit();
        start();
        menu(0, 37);
        buttonMenu(3, 1, 5); // copy 3 to 5: a copy is in no chain
        assertEquals(33, stored("BUT5PC"));
        assertEquals(33, stored("BUT3PC"));
        assertEquals(-1, stored("BUT5CHAINEXT"));
        buttonMenu(2, 2, 4); // move 2 to 4: the chain now leads from 1 to 4
        assertEquals(22, stored("BUT4PC"));
        assertEquals(-9, stored("BUT2PC"));
        assertEquals(4, stored("BUT1CHAINEXT"));
        assertEquals(1, stored("BUT4CHAINPREV"));
        // Button 4 is not shifted, so its prev changes from 1 to 2, while the old button 1, now
        // button 2, still points at 4.
        buttonMenu(3, 3, 1); // insert 3 before 1: 1 and 2 shift up, the links follow
        assertEquals(33, stored("BUT1PC"));
        assertEquals(11, stored("BUT2PC"));
        assertEquals(4, stored("BUT2CHAINEXT"));
        assertEquals(2, stored("BUT4CHAINPREV"));
        buttonMenu(2, 4, 0); // reset 2: its keys go, and 4 is left alone
        assertEquals(-9, stored("BUT2PC"));
        assertEquals(-1, stored("BUT4CHAINPREV"));
        assertEquals(-1, stored("BUT4CHAINEXT"));
    }

    @Test
    public void midiLearnRecordsIncomingMessagesAndTheButtonPlaysThemBack() throws Exception {
        start();
        menu(0, 37);
        contextMenu(button(4), 5); // learn
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two packets arrive in one write: CC 7 = 100 and PC 5, both with channel 1 in the status
        // byte.
        org.robolectric.Shadows.shadowOf(connection()).writeIncomingData(new byte[]{0x0B, (byte) 0xB1, 7, 100, 0x0C, (byte) 0xC1, 5, 0});
        await(() -> activity.midiLearnData.size() == 9);
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The nine collected values are stored as text, each one followed by a comma.
        assertEquals("1,0,1,7,100,4,0,1,5,", setups().getString("DEFAULT*BUT4LEARNmsg_PREFIX", ""));
        assertEquals("learned", button(4).getTag());
        touch(button(4), MotionEvent.ACTION_DOWN);
        // Playback sends the same two packets that came in.
        assertEquals("0BB10764 0CC10500", sent(2));
        // Learning left edit mode, so edit mode is switched on again before the editor opens.
        menu(0, 37); // learning ended edit mode
        contextMenu(button(4), 0); // the editor keeps key, chain and colour in reach
        ButtonCATab editor = next(ButtonCATab.class);
        for (int id : new int[]{R.id.KeyValueButton, R.id.chainTo, R.id.color_button}) {
            assertTrue(editor.findViewById(id).isShown());
        }
    }
}

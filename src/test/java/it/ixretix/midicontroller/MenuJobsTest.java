package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MenuJobsTest extends AppTest {

    @Test
    public void aSysexFileIsSentInChunksAndATooBigOneIsRefused() throws Exception {
        File dir = GenericUtils.getStoragePath(RuntimeEnvironment.getApplication());
        File file = new File(dir, "patch.syx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xF0, 1, 2, 3, 4, (byte) 0xF7, (byte) 0xF0, 5, (byte) 0xF7});
        }
        start();
        menu(0, 20);
        SendSysexActivity send = next(SendSysexActivity.class);
        send.findViewById(R.id.choose_sysex_file_button).performClick();
        idle();
        FileBrowserActivity browser = next(send, FileBrowserActivity.class);
        pick(browser, list(browser).getCount() - 1); // the last entry: patch.syx, after the folders
        returnFrom(browser);
        assertEquals(file.getAbsolutePath(), ((TextView) send.findViewById(R.id.chosen_file)).getText().toString());
        send.findViewById(R.id.send_sysex_file).performClick();
        assertEquals("04F00102 070304F7 07F005F7", sent(3));
        await(() -> "100%".equals(((TextView) send.findViewById(R.id.progressText)).getText().toString()));
        assertTrue(toast().startsWith("no MM - : SysEx sent elapsed"));

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1048577]);
        }
        send.findViewById(R.id.send_sysex_file).performClick();
        await(() -> "Warning".equals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals("The file is too big", ((TextView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString());
        assertEquals("", sent(0));
    }
}

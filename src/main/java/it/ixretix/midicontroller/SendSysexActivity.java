/*
 * Lets the user pick a SysEx file through a file browser activity and sends it to a MIDI output in
 * a background task, remembering the file, its directory and the final delay in shared
 * preferences. onCreate restores the saved values and wires the choose, send and stop buttons.
 * Choose starts the browser with request code 1, and onActivityResult shows the returned path,
 * which send later reads. SendSysex reads the whole file, splits it at each 0xF0 byte and sends
 * each chunk through the shared WhichMidiDriver with a pause after it, reporting progress and the
 * outcome on the UI thread, while stop cancels the task kept in sendSysexObj.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.midi.WhichMidiDriver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendSysexActivity extends Activity {

    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Task from the most recent send, null until the first one; each send replaces it, and the
     * stop button cancels whichever task it holds at click time.
     */
    AsyncTask<String, Integer, Long> sendSysexObj;
    ProgressBar progress;
    ProgressBar sendPB;
    Button send;
    TextView chosenFileText;
    EditText delayFinalT;
    TextView progressText;
    /**
     * Static, so one toast reference is shared by every instance; each Util.addToast call receives
     * it and its return value is stored back.
     */
    static Toast myToast;
    /**
     * Kept so the inner task can pass the activity as the context for its dialog, where a plain
     * this would be the task.
     */
    final SendSysexActivity currentActivity = this;
    /**
     * Filled by activity.whichUSBDriver at the start of each send, then asked for the connected
     * outputs, used for sending and read again in onPostExecute for the device label.
     */
    private WhichMidiDriver wmd = new WhichMidiDriver();
    /**
     * Supplies the driver lookup and the globalPrefs holding the CableID used for every chunk.
     */
    MidiCommanderDrawer activity;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sysex);
        activity = MidiCommanderDrawer.getMidiCommanderTabbed();
        // Holds the keys SysexLastFile, SysexLastFinalDelay and SysexLastDir written by
        // buttonSendClick.
        prefs = this.getSharedPreferences("it.ixretix.midicontroller.global_prefs",
                Context.MODE_PRIVATE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        chosenFileText = (TextView) findViewById(R.id.chosen_file);
        delayFinalT = (EditText) findViewById(R.id.delay_final_time);
        String fileName = prefs.getString("SysexLastFile", "");
        int intDelay = prefs.getInt("SysexLastFinalDelay", 0);
        if (!fileName.isEmpty()) {
            chosenFileText.setText(fileName);
        }

        // A saved delay of 0, which is also the default when none was saved, is shown as "0".
        if (intDelay != 0) {
            delayFinalT.setText(Integer.toString(intDelay));
        } else {
            delayFinalT.setText("0");
        }

        progressText = (TextView) findViewById(R.id.progressText);
        progressText.setText("%");
        progress = (ProgressBar) findViewById(R.id.progressBar);
        Button choose = (Button) findViewById(R.id.choose_sysex_file_button);
        send = (Button) findViewById(R.id.send_sysex_file);
        Button stop = (Button) findViewById(R.id.stop_sysex_file);
        sendPB = (ProgressBar) findViewById(R.id.sendSysexPB);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonChooseClick();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSendClick();
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when clicked, not when the listener is made, so it sees the task
                // from the latest send.
                buttonStopClick(sendSysexObj);
            }
        });
    }

    protected void buttonChooseClick(){
        // Request code 1 below must match the check in onActivityResult; the browser opens in the
        // last used directory, or the storage path if none is saved.
        Intent i = new Intent("it.ixretix.midicommander.filebrowser.SELECT_FILE_ACTION",
                null, this, FileBrowserActivity.class);
        String fileName = prefs.getString("SysexLastDir", "");
        if (!fileName.isEmpty()) {
            i.putExtra("it.ixretix.midicommander.filebrowser.directoryPath", fileName);
        } else {
            i.putExtra("it.ixretix.midicommander.filebrowser.directoryPath",
                    GenericUtils.getStoragePath(getApplicationContext()).getPath());
        }
        this.startActivityForResult(i, 1);
    }

    protected void buttonStopClick (AsyncTask<String, Integer, Long> sendSysexObj) {
        if (sendSysexObj != null) {
            // After cancel, doInBackground stops at its next per-byte isCancelled check, and
            // AsyncTask calls onCancelled instead of onPostExecute.
            sendSysexObj.cancel(true);
        }
    }

    protected void buttonSendClick() {
        String finalTimeS = delayFinalT.getText().toString();
        // An empty field is treated as no final delay.
        if (finalTimeS.isEmpty()) {
            finalTimeS = "0";
        }
        String rawUrl = (String) chosenFileText.getText();
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (!rawUrl.isEmpty()) {
            // The parent directory is saved so the next choose starts where this file was.
            prefsEditor.putString("SysexLastDir",
                    new File(rawUrl).getParent());

            // Parameter 0 is the path and parameter 2 the final delay string that doInBackground
            // reads.
            sendSysexObj = new SendSysex().execute(rawUrl, "0", finalTimeS);

            // The preferences are written after the task has started; commit writes them
            // synchronously.
            prefsEditor.putString("SysexLastFile", rawUrl);
            prefsEditor.putInt("SysexLastFinalDelay", Integer.parseInt(finalTimeS));
            prefsEditor.commit();
        } else {
            // With no file chosen no task starts, only a toast.
            myToast = Util.addToast(myToast, getResources().getString(R.string.sysex_sent_no), getApplicationContext(), -1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Only a RESULT_OK reply replaces the shown path; otherwise the toast says whether
                // an earlier file is still selected.
                String rawUrl = data.getStringExtra("it.ixretix.midicommander.filebrowser.filePathRet");
                chosenFileText.setText(rawUrl);
            } else {
                if (chosenFileText.getText().toString().isEmpty())
                    myToast = Util.addToast(myToast, getResources().getString(R.string.no_file_selected), this, -1);
                else
                    myToast = Util.addToast(myToast, getResources().getString(R.string.no_new_file_selected), this, -1);
            }
        }
    }

    /**
     * Background task that sends a SysEx file chunk by chunk
     */
    private class SendSysex extends AsyncTask<String, Integer, Long> {

        /**
         * Resets the progress and shows the sending indicator
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; hiding send stops a second task from
            // starting while this one runs.
            super.onPreExecute();
            progressText.setText("0%");
            progress.setProgress(0);
            send.setVisibility(View.INVISIBLE);
            sendPB.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {

            // Restores the same UI state onPostExecute would, since a cancelled task skips
            // onPostExecute.
            myToast = Util.addToast(myToast, getResources().getString(R.string.sysex_stop),
                    getApplicationContext(), -1);

            progressText.setText("0%");
            progress.setProgress(0);
            send.setVisibility(View.VISIBLE);
            sendPB.setVisibility(View.INVISIBLE);
        }

        /**
         * Sends the file in the background; each chunk starts with an 0xF0 byte
         */
        @Override
        protected Long doInBackground(String... f_url) {
            String sourcePath = f_url[0];
            long delay = 0L;
            String extraTime = f_url[2];

            if (!extraTime.isEmpty()) {
                // Read as decimal, as buttonSendClick stores it: "0500" is 500. The value becomes
                // the pause after every chunk sent.
                delay = Long.parseLong(extraTime);
            }

            activity.whichUSBDriver(null, wmd);
            // The elapsed time reported later counts from here, so it includes reading the file
            // and every pause.
            Long start = System.currentTimeMillis();

            try {

                File theSysexFile = new File(sourcePath);
                FileInputStream inFile = new FileInputStream(theSysexFile);
                long serFileSize = theSysexFile.length();
                // The size is checked before anything is read; -1 is the marker onPostExecute
                // turns into a warning dialog.
                if (serFileSize > getResources().getInteger(R.integer.maxSysexFileSize)) {
                    try { inFile.close(); } catch (IOException e) { e.printStackTrace(); }
                    return -1L;
                }
                int pos = 0;
                int actProg = 0;

                try {
                    // The length has passed the check against an int resource limit, so the cast
                    // keeps its value.
                    int size = (int) theSysexFile.length();
                    byte[] bytes = new byte[size];
                    DataInputStream dis;
                    dis = new DataInputStream(inFile);
                    // The whole file is held in memory; a file shorter than its length throws an
                    // IOException and the task returns null.
                    dis.readFully(bytes);
                    dis.close();

                    Log.v("SEND SYSEX", "QUIQUIQUI SysexContent LENGTH: " + bytes.length);
                    // Collects the bytes of the chunk being built until the next 0xF0 or the end
                    // of the file.
                    List<Byte> aux = new ArrayList<>(1);
                    // Counts chunk starts, shown in the per-chunk toast.
                    int count2step=0;

                    while (pos < bytes.length) {
                        // Without an output device nothing is sent and null reports it; in develop mode,
                        // stop and return the start time
                        if (wmd.getMidiOutputDeviceUSB() != null
                                || wmd.getMidiOutputDeviceBLE() != null
                                || wmd.getMmInputPort() != null) {
                            if (MidiCommanderDrawer.DEVELOP_MODE) {
                                return start;
                            }
                        } else {
                            return null;
                        }

                        if (isCancelled()) {

                            try {
                                inFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        // Computed in double to avoid int overflow, e.g. pos 250 of 1000 bytes
                        // gives 25.
                        int prog = (int) ((pos * 100.0) / serFileSize);
                        Log.i("SYSEX","QUIQUIQUI progress: " + prog + ":" + pos);

                        // A 0xF0 byte starts a new chunk; flag 1 in publishProgress makes
                        // onProgressUpdate show the chunk-start toast.
                        if (bytes[pos] == (byte) 0xF0) {
                            count2step++;
                            publishProgress(prog,1,count2step);
                            // At the first 0xF0 the buffer is empty unless the file began with
                            // other bytes, which are then sent as their own chunk.
                            if (aux.size() > 0) {
                                // Send the previous chunk before starting a new one
                                byte[] aux2 = new byte[aux.size()];
                                int i2 = 0;
                                for (byte b : aux) {
                                    aux2[i2] = b;
                                    i2++;
                                }

                                Log.i("SYSEX","QUIQUIQUI prima di send: "+ prog);
                                // The cable ID comes from globalPrefs, defaulting to 0.
                                wmd.sendMidiSystemExclusive(activity
                                        .globalPrefs.getInt("CableID", 0), aux2);
                                Log.i("SYSEX","QUIQUIQUI dopo di send: "+ prog);
                                SystemClock.sleep(delay);
                                aux.clear();
                            }

                            aux.add(bytes[pos]);
                            // Progress throttling restarts from the point where this chunk began.
                            actProg = prog;

                        } else {

                            aux.add(bytes[pos]);
                            // Updates are published only after more than 10 points of progress,
                            // e.g. actProg 20 and prog 31 publish 31, keeping UI updates few.
                            int difProg = prog - actProg;
                            if (difProg > 10) {
                                actProg = prog;
                                publishProgress(prog,0,0);
                            }
                        }
                        pos++;
                        // serFileSize equals bytes.length here, so this runs once, on the last
                        // byte, and the loop then ends.
                        if (pos >= serFileSize) {

                            // Flag 0 means no chunk toast; 100 fills the bar.
                            publishProgress(100,0,count2step);

                            // The final chunk, from the last 0xF0 to the end, has no later 0xF0 to
                            // flush it, so it is sent here.
                            byte[] aux2 = new byte[aux.size()];
                            int i2 = 0;
                            for (byte b : aux) {
                                aux2[i2] = b;
                                i2++;
                            }
                            wmd.sendMidiSystemExclusive(activity.globalPrefs
                                    .getInt("CableID", 0), aux2);
                            SystemClock.sleep(delay);
                            aux.clear();
                        }
                    }
                } catch (IOException e) {
                    // A read failure returns null, which onPostExecute reports as not sent.
                    e.printStackTrace();
                    return null;
                } finally {
                    try {
                        // Runs on every exit from the inner try, including the early returns
                        // inside the loop.
                        inFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            Long end = System.currentTimeMillis();

            // Milliseconds from start to finish.
            return (end - start);
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Flag 1 marks a chunk start, with the chunk number in the third value.
            if(progress[1] == 1)
                myToast = Util.addToast(myToast, getResources().getString(R.string.start_chunk)+ " #" + progress[2],
                        getApplicationContext(), -1);

            // The parameter shadows the progress field, hence the qualified name; the bar only
            // moves forward, so a smaller value is ignored.
            if(progress[0] > SendSysexActivity.this.progress.getProgress()){
                // Setting the progress bar
                progressText.setText(progress[0]+"%");
                SendSysexActivity.this.progress.setProgress(progress[0]);
            }
        }

        /**
         * Reports the result: not sent, a warning if the file is too big, otherwise the elapsed time
         * **/
        @Override
        protected void onPostExecute(Long result) {

            // null: no output device, or the file could not be read. -1 is the too-large marker
            // returned before any read.
            if (result == null) {
                myToast = Util.addToast(myToast, getResources().getString(R.string.sysex_sent_no), getApplicationContext(), -1);
            } else if(result == -1){
                // LinkMovementMethod lets any link in the message be tapped.
                TextView messageText = new TextView(currentActivity);
                String message = getResources().getString(R.string.sysex_file_big);
                messageText.setText(message);
                messageText.setTextSize(18);
                messageText.setMovementMethod(LinkMovementMethod.getInstance());
                new AlertDialog.Builder(currentActivity)
                        .setView(messageText)
                        .setTitle(getResources().getString(R.string.warning))
                        .setCancelable(true)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();

            }else {
                Log.v("Progress", "Finished");
                // One label for each connected output kind, so several may be listed together.
                StringBuilder mDevice = new StringBuilder("");
                if (wmd.getMmInputPort() != null) {
                    mDevice.append("MM - ");
                }
                if (wmd.getMidiOutputDeviceUSB() != null) {
                    mDevice.append("no MM - ");
                }
                if (wmd.getMidiOutputDeviceBLE() != null) {
                    mDevice.append("BLE - ");
                }
                myToast = Util.addToast(myToast, (mDevice + ": " + getResources().getString(R.string.sysex_sent_ok) + " " + getResources().getString(R.string.sysex_elpsed_time) + " " + result + " msec"), getApplicationContext(), -1);
            }
            // Runs for every result, returning the send button after the task ends.
            send.setVisibility(View.VISIBLE);
            sendPB.setVisibility(View.INVISIBLE);
        }
    }
}

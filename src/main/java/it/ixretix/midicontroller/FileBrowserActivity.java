/*
 * A folder picker built on a plain ListView. show fills the rows for one folder; a tap on a folder
 * row calls show again, and a tap on a file row finishes with RESULT_OK and the file's absolute
 * path. Extras going in and out share one key prefix.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and files of a folder (files only with the given ending, if any). A folder
 * opens, ".." goes up, a file is returned to the caller in filePathRet.
 */
public class FileBrowserActivity extends Activity {

	private static final String EXTRA = "it.ixretix.midicommander.filebrowser.";
	/**
	 * Parallel to the adapter's rows: row i shows entries.get(i), so both lists are always cleared
	 * and filled together.
	 */
	private final List<File> entries = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private String filterExtension;
	private File current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterExtension = getIntent().getStringExtra(EXTRA + "filterExtension");
		String start = getIntent().getStringExtra(EXTRA + "directoryPath");
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File chosen = entries.get(position);
				if (chosen.isDirectory()) {
					show(chosen);
				} else {
					setResult(RESULT_OK, new Intent().putExtra(EXTRA + "filePathRet", chosen.getAbsolutePath()));
					finish();
				}
			}
		});
		setContentView(list);
		show(start == null ? GenericUtils.getStoragePath(this) : new File(start));
	}

	private void show(File dir) {
		current = dir;
		setTitle(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();
		// The file system root has no parent, so it gets no ".." row.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add("..");
		}
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder or for a path that is not a directory;
		// either shows as an empty listing.
		if (files == null) {
			files = new File[0];
		}
		// Sorted by path; the two passes then put folders before files, each group in name order.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				entries.add(f);
				adapter.add(f.getName() + "/");
			}
		}
		for (File f : files) {
			if (f.isFile() && (filterExtension == null || f.getName().endsWith(filterExtension))) {
				entries.add(f);
				adapter.add(f.getName());
			}
		}
	}
}

/*
 * Lets the user browse storage folders and pick one or more GIF files, then stores the choice as a
 * preference string and closes. onCreate wires the footer buttons, then either takes over the
 * adapter and folder from the instance kept across a configuration change or rebuilds them from
 * the stored preference. getFiles fills the adapter's list for a folder and sets basePath, which
 * onItemClick extends or trims as folders are opened. A tap on a file with nothing selected checks
 * that it decodes and saves it as the only pick; with a selection, the footer button saves the
 * whole set. Every saved value uses the quoted, "; "-terminated format that
 * GifPickerAdapter.getFilesFromString parses.
 */
package com.bradetor.animgiflivewallpaper2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.bradetor.animgiflivewallpaper2.GifPickerAdapter.GifPickerListItemData;
import com.bradetor.libgif.GifImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class GifPickerActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Shared with the previous instance after a rotation, so the list contents and the selection
	 * survive.
	 */
	private GifPickerAdapter 	adapter;
	private ListView 			listView;
	/**
	 * Canonical path of the shown folder, with no trailing slash except for the root itself;
	 * onItemClick builds child and parent paths from it.
	 */
	private String 				basePath;

	private View mMultiSelectPanel;
	private Button btnSelectAll;
	private Button btnClearSelection;
	private Button btnUseSelected;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifpicker);

		mMultiSelectPanel = findViewById(R.id.footer_organize);

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);

		btnSelectAll = (Button)findViewById(R.id.btn_select_all);
		btnClearSelection = (Button)findViewById(R.id.btn_clear_select);
		btnUseSelected = (Button)findViewById(R.id.btn_use_selected);	

		// Writes the whole multi-selection, in the same quoted format as a single pick, and closes
		// the picker.
		btnUseSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// save URI of picked files to shared preferences

				SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.shared_prefs_name),Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				String selected = adapter.getSelectedItems();
				edit.putString(getResources().getString(R.string.key_url), selected);
				edit.commit();
				finish();
			}
		});

		btnClearSelection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adapter.clearSelectedItems();
			}
		});

		btnSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adapter.selectAllItems();
			}
		});


		// Non-null only when onRetainNonConfigurationInstance handed over this activity's
		// predecessor; its adapter keeps the selection, and the folder is listed again so the rows
		// bind to the new ListView.
		GifPickerActivity lastInstance = (GifPickerActivity)getLastNonConfigurationInstance();
		if (lastInstance != null) {
			adapter = lastInstance.adapter;
			basePath = lastInstance.basePath;
			getFiles(new File(basePath));
		}
		else {
			adapter = new GifPickerAdapter(this);

			SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.shared_prefs_name),Context.MODE_PRIVATE);
			// The fallback is the default GIF path in the stored format, so the parse below yields
			// one entry.
			String pfile = pref.getString(getResources().getString(R.string.key_url)
					, "\"" + Environment.getExternalStorageDirectory().getPath()  + getResources().getString(R.string.default_gif_file) + "\"; ");

			ArrayList<String> files = GifPickerAdapter.getFilesFromString(pfile);
			// Only a stored set of two or more files becomes a selection; a single stored file
			// came from single-pick mode and stays unselected, so a tap still saves at once.
			if (files.size() > 1) {

				adapter.setSelectedItems(pfile );
			}
			if (files.size() > 0) {
				String folder_name;
				// Opens the folder of the first stored file: for "/sdcard/a/x.gif" the last slash
				// gives "/sdcard/a".
				int lastSlash = files.get(0).lastIndexOf("/");
				if ((lastSlash >= 0) && (lastSlash < files.get(0).length()))
					folder_name = files.get(0).substring(0, lastSlash);
				else folder_name = null;
				if (folder_name != null)
					getFiles(new File(folder_name));
				else 
					getFiles(Environment.getExternalStorageDirectory());
			}
			// An empty or unreadable stored value opens the storage root.
			else getFiles(Environment.getExternalStorageDirectory());
		}
		// Runs after the adapter is set in both branches; it points the adapter at this activity
		// and refreshes, which also shows or hides the multi-select footer.
		adapter.setActivity(this);


	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the whole activity so the next instance can read adapter and basePath from it.
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// getItemId returns the position, so the id is the index into the adapter's list.
		int idx = (int) id;
		GifPickerListItemData itemdata = (GifPickerListItemData) adapter.getItem(idx);

		if(itemdata.isFolder){

			// The up entry drops the last path segment, so "/sdcard/a" becomes "/sdcard". It is
			// only listed when basePath is not the root, so a slash is always present.
			if (itemdata.isUp) 
				basePath = basePath.substring(0, basePath.lastIndexOf("/"));
			else 
				basePath += "/" + itemdata.filename;
			getFiles(new File(basePath));
		}
		else
		{
			// save URI of picked files to shared preferences

			String filename = basePath + "/" + itemdata.filename;
			// While anything is selected, a tap on a file saves nothing here.
			if (adapter.getSelectedCount() == 0) {

				// single pick mode

				if (checkGifCompatibility(filename)) {
					SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.shared_prefs_name),Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString(getResources().getString(R.string.key_url), "\"" +filename + "\"; ");
					edit.commit();
					finish();
				}

			}
		}
	}

	private boolean checkGifCompatibility(String filename)
	{
		// Decodes only the first frame as a probe. A null frame means the file can't be used, and
		// the error flags pick the message in this order: not a GIF, out of memory, IO error,
		// incomplete file, otherwise unknown.
		boolean ret = true;

		GifImage gif = new GifImage(filename);
		Bitmap bm  = gif.getNextFrame();
		if (bm == null) {
			ret = false;
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle("Error");
			if (gif.isErrNonGif()) {
				ad.setMessage("The picked file ( " + filename + " ) is not a GIF file, despite the GIF extension. " +
						"It is possible that you can set this image as a non-live wallpaper.");
				ad.setButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
			}
			else
				if (gif.isErrOutOfMem()) {
					ad.setMessage("The picked file cannot be fit in the memory of your device. Either your device is low on free memory - in this case try to close some running applications - or the image may be too large (in resolution). If it is more than 1000 * 500 pixels, try to downsize it. There are a couple of online tools for that, like http://www.online-image-editor.com");
					ad.setButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
				}
				else if (gif.isErrIO()) {
					ad.setMessage("An IO error occured during reading the picked file ( " + filename + " ). This could be the result of a faulty SD card, or that the file cannot be open for some other reason.");
					ad.setButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
				}
				else if (gif.isErrIncompleteGIF()) {
					ad.setMessage("The picked file ( " + filename + " ) is not complete. This could be the result of an incomplete download from the internet, or to the SD card. (Card full?)");
					ad.setButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
				}
				else {
					ad.setMessage("An unknown error occured during processing the selected GIF file. This could be the result of an application malfunction, or a defect in the GIF file. Please try again!");
					ad.setButton("OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
				}
			// The dialog is shown without waiting, so false returns at once and the picker stays
			// open.
			ad.show();
		}

		return ret;
	}

	public void showMultiPanel(boolean show){
		// Visibility is checked first so that repeated calls with the same flag don't restart the
		// animation.
		if (show && mMultiSelectPanel.getVisibility() != View.VISIBLE) {
			mMultiSelectPanel.setVisibility(View.VISIBLE);
			mMultiSelectPanel.startAnimation( AnimationUtils.loadAnimation(this,R.anim.footer_appear));
		}
		else if (!show && mMultiSelectPanel.getVisibility() != View.GONE) {

			mMultiSelectPanel.setVisibility(View.GONE);
			mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this,R.anim.footer_disappear));
		}
	}

	private boolean isGifFile(File file)
	{
		return (file.isFile() && (file.getName().toLowerCase().endsWith(".gif")));
	}

	private void getFiles (File f)
	{
		// The list is cleared before basePath changes, so a folder that can't be read ends up with
		// only the up entry.
		adapter.getItemList().clear();

		basePath = f.getAbsolutePath();
		try {
			// Canonicalizing resolves "." and ".." segments and links, which keeps basePath
			// trimmable by onItemClick; on failure the absolute path stays.
			basePath = f.getCanonicalPath();
		}
		catch (IOException ioe) {
			;
		}

		File[] files = new File(basePath).listFiles();
		ArrayList<GifPickerListItemData> templistdir = new ArrayList<GifPickerListItemData>();
		// listFiles returns null for a folder that cannot be read, which leaves both lists empty.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
				{
					templistdir.add(new GifPickerListItemData(
							file.getName(), ""
							, basePath + "/" + file.getName()
							, true, false
							));
				}
			}
		}
		// Folders and GIFs are sorted by name separately and then joined with folders first, after
		// the up entry.
		Collections.sort(templistdir);

		ArrayList<GifPickerListItemData> templistfile = new ArrayList<GifPickerListItemData>();
		if (files != null) {
			for (File file : files) {
				if (isGifFile(file))
				{
					templistfile.add(new GifPickerListItemData(
							file.getName(), getFileSize(file.length())
							, basePath + "/" + file.getName()
							, false, false
							));
				} 
			}
		}
		Collections.sort(templistfile);

		// The up entry has no path and is flagged as a folder, so the adapter never selects it or
		// loads a thumbnail for it.
		if (basePath.length() > 0 && ! basePath.equals("/")) adapter.getItemList().add(new GifPickerListItemData("..", "", null, true, true));
		adapter.getItemList().addAll(templistdir);
		adapter.getItemList().addAll(templistfile);

		// Setting the adapter again redraws the list from the top.
		listView.setAdapter(adapter);
	}

	private String getFileSize(long length) {
		float flength;
		String postfix;
		// Each branch tests strictly greater, so exactly 1024 bytes stays "1024 B" while 1536
		// bytes becomes "1.5 kB".
		if (length > (1024 * 1024 *1024)) {
			flength = (float)length / (1024.f * 1024.f * 1024.f);
			postfix = "GB";
		}
		else if (length > (1024 * 1024)) {
			flength = (float)length / (1024.f * 1024.f);
			postfix = "MB";
		}
		else if (length > (1024f)) {
			flength = (float)length / 1024.f;
			postfix = "kB";
		}
		else {
			flength = length;
			postfix = "B";
		}
		// A fixed locale keeps the decimal point that the trimming below looks for.
		String s = String.format(Locale.US, "%.2f", flength);
		// Trims trailing zeros of the two decimals: "1.50" becomes "1.5", and "2.00" becomes "2.0"
		// and then "2".
		if (s.endsWith("0"))
			s = s.substring(0,s.length()-1);
		if (s.endsWith(".0"))
			s = s.substring(0,s.length()-2);
		return s + " " + postfix;
	}
}

/*
 * Drives GifPickerActivity over a folder of fixture GIFs plus a subfolder and a text file. It
 * covers listing and browsing, thumbnails, single picks with their file checks, and
 * multi-selection through the row checkmarks. Each test starts with the playlist holding zero.gif
 * from that folder, and the chosen files are read back from the key_url preference.
 */
package com.bradetor.animgiflivewallpaper2;

import static com.bradetor.animgiflivewallpaper2.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetor.util.CacheHashtable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GifPickerActivityTest {
	private String dir;
	private ActivityController<GifPickerActivity> controller;

	@Before
	public void files() throws Exception {
		// The fixtures share one folder, and dir is taken from zero.gif's path.
		dir = new File(gif("zero.gif")).getParent();
		gif("compose.gif");
		gif("notgif.gif");
		gif("truncated.gif");
		new File(dir, "Sub").mkdir();
		new File(dir, "readme.txt").createNewFile();
		// Storing zero.gif makes the picker open in its folder, as the listing test shows.
		prefs().edit().putString(key(R.string.key_url), playlist(dir + "/zero.gif")).commit();
		controller = Robolectric.buildActivity(GifPickerActivity.class).setup();
	}

	private ListView list() {
		return (ListView) controller.get().findViewById(R.id.listView1);
	}

	/**
	 * Folders have an empty size, so their row is just the name. Files get a space and the size,
	 * for example "zero.gif 103 B".
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			GifPickerAdapter.GifPickerListItemData item = (GifPickerAdapter.GifPickerListItemData) list().getItemAtPosition(i);
			rows.add(item.filename + (item.filesize.isEmpty() ? "" : " " + item.filesize));
		}
		return rows;
	}

	private void click(String filename) {
		int position = 0;
		while (!rows().get(position).startsWith(filename)) position++;
		list().performItemClick(null, position, position);
		idle();
	}

	private View row(int position) {
		// Laying the list out on a 480x800 area creates the child views. getChildAt counts from
		// the first visible row, hence the offset.
		list().layout(0, 0, 480, 800);
		return list().getChildAt(position - list().getFirstVisiblePosition());
	}

	@Test
	public void listsFoldersAndGifsInOrderAndBrowses() throws Exception {
		// The parent link comes first, then folders, then GIFs by name. readme.txt is left out,
		// while notgif.gif and truncated.gif are listed because their names end in .gif.
		assertEquals(List.of("..", "Sub", "compose.gif 122 B", "notgif.gif 29 B", "truncated.gif 200 B", "zero.gif 103 B"), rows());
		click("Sub");
		assertEquals(List.of(".."), rows());
		click("..");
		assertEquals(6, rows().size());

		// the thumbnail of zero.gif: its yellow first frame, made in the background
		ImageView thumbnail = (ImageView) row(5).findViewById(R.id.thumbnail_image);
		// Polls up to 100 times, about two seconds, because the thumbnail appears only after
		// background work.
		for (int i = 0; i < 100 && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(36, 36) != YELLOW; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(YELLOW, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(36, 36));
	}

	@Test
	public void opensTheStorageWhenNoFileIsStored() throws Exception {
		// With no stored file the picker starts at the storage root, where the fixture folder
		// shows as "test".
		prefs().edit().putString(key(R.string.key_url), "").commit();
		controller = Robolectric.buildActivity(GifPickerActivity.class).setup();
		assertTrue(rows().contains("test"));
		controller.recreate();
		click("test");
		assertEquals(6, rows().size());
	}

	@Test
	public void thumbnailCacheKeepsAFileStoredAgain() {
		CacheHashtable<String, String> cache = new CacheHashtable<String, String>(3);
		// Storing a again puts it after b, so adding d to the three-entry cache drops b, not a.
		for (String path : new String[] { "a", "b", "a", "c", "d" }) cache.put(path, path);
		assertEquals("a", cache.get("a"));
		assertNull(cache.get("b"));
	}

	@Test
	public void singlePickChecksTheFile() throws Exception {
		click("notgif.gif");
		// A bad file raises an alert and leaves the stored playlist unchanged. Only the valid
		// compose.gif replaces the playlist and finishes the picker.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("is not a GIF file"));
		click("truncated.gif");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("is not complete"));
		assertEquals(playlist(dir + "/zero.gif"), prefs().getString(key(R.string.key_url), null));
		click("compose.gif");
		assertEquals(playlist(dir + "/compose.gif"), prefs().getString(key(R.string.key_url), null));
		assertTrue(controller.get().isFinishing());
	}

	private void touchCheckmark(int position) {
		View row = row(position);
		long t = SystemClock.uptimeMillis();
		// The touch lands 5 pixels from the right edge and 10 from the top, where the row's
		// checkmark sits, rather than on the row body.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 5, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getWidth() - 5, 10, 0));
		idle();
	}

	@Test
	public void checkmarksSelectSeveralFilesThatSurviveRotation() throws Exception {
		View footer = controller.get().findViewById(R.id.footer_organize);
		assertEquals(View.GONE, footer.getVisibility());
		// Rows 2 and 5 are compose.gif and zero.gif in the listing order checked above.
		touchCheckmark(2);
		touchCheckmark(5);
		assertEquals(View.VISIBLE, footer.getVisibility());

		// The selection survives the activity being recreated, so the footer is still shown and
		// Use selected stores both files.
		controller.recreate();
		idle();
		footer = controller.get().findViewById(R.id.footer_organize);
		assertEquals(View.VISIBLE, footer.getVisibility());
		controller.get().findViewById(R.id.btn_use_selected).performClick();
		List<String> stored = GifPickerAdapter.getFilesFromString(prefs().getString(key(R.string.key_url), null));
		assertEquals(2, stored.size());
		assertTrue(stored.containsAll(List.of(dir + "/compose.gif", dir + "/zero.gif")));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void selectAllAndClear() throws Exception {
		touchCheckmark(2);
		// The first checkmark makes the footer with these buttons appear. Select all then takes
		// the four GIF rows, notgif.gif and truncated.gif included, but no folder.
		controller.get().findViewById(R.id.btn_select_all).performClick();
		idle();
		controller.get().findViewById(R.id.btn_use_selected).performClick();
		assertEquals(4, GifPickerAdapter.getFilesFromString(prefs().getString(key(R.string.key_url), null)).size());

		controller.get().findViewById(R.id.btn_clear_select).performClick();
		idle();
		// Clearing the selection hides the footer again.
		assertEquals(View.GONE, controller.get().findViewById(R.id.footer_organize).getVisibility());
	}
}

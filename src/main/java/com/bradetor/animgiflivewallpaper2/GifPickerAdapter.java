/*
 * Backs the picker's list: it holds the rows for the current folder and the set of selected file
 * paths, and renders each row with a thumbnail and a check mark. Thumbnails come from an inner
 * cache. A miss queues the path for a single background thread, which decodes the first frame,
 * shrinks it to 72 by 72 and posts it to whichever view is still waiting for that path. Selection
 * changes and finished thumbnails call scheduleRefresh, which batches redraws within 50 ms and
 * tells the activity whether to show the multi-select footer. setActivity must be called before
 * any refresh runs.
 */
package com.bradetor.animgiflivewallpaper2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetor.libgif.GifImage;
import com.bradetor.ui.GifPickerListItem;
import com.bradetor.util.BijectiveHashtable;
import com.bradetor.util.CacheHashtable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class GifPickerAdapter extends BaseAdapter {

	/**
	 * One list row. thumbnailFilePath is the full path for files and folders and null for the up
	 * entry, and it is also the key used for selection.
	 */
	static class GifPickerListItemData implements Comparable<GifPickerListItemData> {
		String		filename;
		String		filesize;
		String		thumbnailFilePath;
		boolean 	isFolder;
		boolean 	isUp;

		public GifPickerListItemData(String n, String s, String pt, boolean isFolder, boolean isUp) {

			filename = n; filesize = s; this.thumbnailFilePath = pt; this.isFolder = isFolder; this.isUp = isUp;
		}

		/**
		 * Plain case-sensitive String order of the names.
		 */
		@Override
		public int compareTo(GifPickerListItemData itemdata) {
			return filename.compareTo(itemdata.filename);
		}
	}

	class GifPickerThumbnailCache implements Runnable {
		/**
		 * Pairs each waiting path with the view that will show it; lookups go both ways, so a
		 * recycled view can be unhooked by view and a finished path can be found by path.
		 */
		BijectiveHashtable<String,ImageView> requests = new BijectiveHashtable<String,ImageView>();
		/**
		 * Bitmap store shared by the UI thread and the worker, so every access locks it.
		 */
		CacheHashtable<String,Bitmap> cache = new CacheHashtable<String,Bitmap>(100);
		/**
		 * Paths waiting to be decoded, taken first in, first out; the lock on this list also
		 * guards isRunning.
		 */
		LinkedList<String> tasks = new LinkedList<String>();
		boolean isRunning;
		Thread thread;
		Activity context;

		public GifPickerThumbnailCache(Activity context) {
			this.context = context;
		}

		/**
		 * Returns true when a cached bitmap was set on the view at once; false means the path was
		 * queued and the view keeps whatever the caller gave it until the worker delivers.
		 */
		public boolean setData(ImageView thumbnail, String thumbnailFilePath) {
			Bitmap bm;
			boolean result;

			synchronized (cache) {
				bm = cache.get(thumbnailFilePath);
			}
			if (bm != null) {
				thumbnail.setImageBitmap(bm);
				result = true;
			}
			else {
				synchronized (requests) {
					requests.put(thumbnailFilePath, thumbnail);
				}
				// Queued and checked under the lock that the worker clears isRunning under, so
				// a path queued as the worker stops starts a new one.
				synchronized (tasks) {
					tasks.addLast(thumbnailFilePath);
					if (! isRunning) {
						isRunning = true;
						thread = new Thread(this);
						thread.start();
					}
				}
				result = false;
			}
			return result;
		}

		/**
		 * Called before a recycled row view is reused, so a thumbnail that finishes later for its
		 * old path is not drawn into the new row.
		 */
		public void removeTask(ImageView thumbnail) {
			synchronized (requests) {
				requests.removeSecondKey(thumbnail);
			}

		}

		@Override
		public void run() {
			Bitmap bm = null;
			ImageView iv = null;

			while (true) {
				bm = null;

				String filename;
				synchronized (tasks) {
					if (tasks.size() == 0) {
						isRunning = false;
						break;
					}
					filename = tasks.getFirst();
					tasks.removeFirst();
				}

				GifImage gif = new GifImage(filename);
				Bitmap bitmapOrg = gif.getNextFrame();
				// A file that cannot be decoded caches the not-GIF icon, so it is not decoded
				// again.
				if (bitmapOrg == null) 
					bm = mNotGifFile;
				else
				{
					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();
					int newsize = 72;
					float scaleWidth = ((float) newsize) / width;
					float scaleHeight = ((float) newsize) / height;
					// The smaller factor fits the whole frame and keeps its aspect ratio: a 144 by
					// 72 frame gives min(0.5, 1) = 0.5, so it is drawn 72 by 36 and shifted down
					// by 18 to centre it.
					float scale = Math.min(scaleWidth, scaleHeight);
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					matrix.postTranslate((newsize - width*scale) / 2.f, (newsize - height*scale) / 2.f );


					bm = Bitmap.createBitmap(newsize, newsize, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bm);
					// Clears to transparent so the unused band shows the row behind it.
					c.drawColor(0);
					c.drawBitmap(bitmapOrg, matrix, new Paint());

					bitmapOrg.recycle();
				}

				System.gc();

				synchronized (cache) {
					cache.put(filename, bm);
				}
				synchronized (requests) {
					// Takes the waiting view and removes it; if removeTask already dropped it, the
					// bitmap is only cached.
					iv = requests.getSecondValue(filename);
					requests.removeFirstKey(filename);
				}

				final ImageView iv2 = iv;
				final Bitmap bmfinal = bm;
				if (iv2 != null)
					context.runOnUiThread (new Runnable() {
						public void run() {
							iv2.setImageBitmap(bmfinal);
							scheduleRefresh();
						}
					}
							);
			}
		}


	}


	/**
	 * Per-row views kept in the row's tag, so getView does not look them up again.
	 */
	public static class ViewHolder {
		TextView 			filename;
		TextView 			filesize;
		ImageView 			thumbnail;
		public ImageView	check;
		
		public int 			dataPosition;			// stores the data position matching the UI position of the parent item
		public GifPickerAdapter 		adapter;
		
	}
	private LayoutInflater mInflater;

	private Bitmap mFolder;
	private Bitmap mUpdir;
	private Bitmap mChecked;
	private Bitmap mUnChecked;
	private Bitmap mGifFile;
	private Bitmap mNotGifFile;
	private 	ArrayList<GifPickerListItemData> items;
	private 	HashSet<String> selectedItems;
	Handler 	mHandler;
	/**
	 * Only touched on the handler's thread, so it needs no lock.
	 */
	boolean 	scheduled = false;
	private 	GifPickerThumbnailCache cache;
	private 	GifPickerActivity activity;


	public void setActivity(GifPickerActivity activity) {
		this.activity = activity;
		refreshList();
	}

	/**
	 * Must run on a thread with a Looper, because the Handler binds to it; here that is the
	 * activity's UI thread.
	 */
	public GifPickerAdapter(Activity context) {
		mInflater = LayoutInflater.from(context); 
		mFolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
		mUpdir = BitmapFactory.decodeResource(context.getResources(), R.drawable.updir);
		mChecked = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_on);
		mUnChecked = BitmapFactory.decodeResource(context.getResources(), R.drawable.check_off);
		mGifFile = BitmapFactory.decodeResource(context.getResources(), R.drawable.giffile);
		mNotGifFile = BitmapFactory.decodeResource(context.getResources(), R.drawable.notgiffile);
		items = new ArrayList<GifPickerListItemData> ();
		selectedItems = new HashSet<String>();
		cache = new GifPickerThumbnailCache(context);
		mHandler = new Handler();
	}

	public ArrayList<GifPickerListItemData> getItemList() {
		return items;
	}

	/**
	 * Uses the same "\"path\"; " format that getFilesFromString reads. HashSet order is not fixed,
	 * and an empty selection gives an empty string.
	 */
	public String getSelectedItems() {

		StringBuilder sb = new StringBuilder();
		for (String id : selectedItems) 
			sb.append("\"").append(id).append("\"; ");
		return sb.toString();
	}
	
	/**
	 * Parses "\"/a.gif\"; \"/b.gif\"; " into ["/a.gif", "/b.gif"]. It stops at the first entry
	 * that lacks an opening quote or the closing quote, semicolon and space, so unquoted input
	 * gives an empty list.
	 */
	public static ArrayList<String> getFilesFromString(String files) {
		
		ArrayList<String> ret = new ArrayList<String>();
		int index = 0;
		while (index < files.length()) {
			
			index = files.indexOf("\"", index);
			if (index < 0) break;
			index++;
			int start = index;
			index = files.indexOf("\"; ", index);
			if (index < 0) break;
			int end = index;
			String file = files.substring(start, end);
			ret.add(file);
			// Skips the three-character terminator.
			index += 3;			
		}
		return ret;

		
	}

	public void setSelectedItems(String files) {
		
		ArrayList<String> fs = getFilesFromString(files);		
		// Adds to any existing selection and does not redraw.
		for (String s : fs) selectedItems.add(s);
	}

	public void clearSelectedItems() {
		selectedItems.clear();
		scheduleRefresh();
	}

	public void selectAllItems() {

		for (GifPickerListItemData item : items) {
			// Skips folders and the up entry; only files of the shown folder are added, and
			// earlier picks in other folders stay selected.
			if (! item.isFolder)
				selectedItems.add(item.thumbnailFilePath);
		}
		scheduleRefresh();
	}

	public int getSelectedCount() {
		return selectedItems.size();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The activity casts this id back to a list index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_list_row, null);
			holder = new ViewHolder();
			holder.filename = (TextView) convertView.findViewById(R.id.filename);
			holder.filesize = (TextView) convertView.findViewById(R.id.filesize);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail_image);
			holder.check= (ImageView) convertView.findViewById(R.id.checked_image);

			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		GifPickerListItemData itemdata = (GifPickerListItemData) getItem(position);
		holder.dataPosition = position;
		holder.filename.setText(itemdata.filename);
		holder.filesize.setText(itemdata.filesize);
		holder.adapter = this;
		
		// Unhooks the reused view first, so a pending thumbnail for its previous row cannot land
		// here.
		cache.removeTask(holder.thumbnail);
		holder.thumbnail.setImageBitmap(mGifFile);

		if (itemdata.isFolder) {
			if(itemdata.isUp)
				holder.thumbnail.setImageBitmap(mUpdir);
			else
				holder.thumbnail.setImageBitmap(mFolder);
			holder.check.setImageBitmap(null);
		}
		else {
			// On a miss the generic GIF icon stays until the worker posts the thumbnail.
			if (!cache.setData(holder.thumbnail, itemdata.thumbnailFilePath))
				holder.thumbnail.setImageBitmap(mGifFile);
			if (selectedItems.contains(itemdata.thumbnailFilePath))
				holder.check.setImageBitmap(mChecked);
			else
				holder.check.setImageBitmap(mUnChecked);

		}
		return convertView;
	}

	/**
	 * Toggles the row's path and updates its check mark at once; the list redraw and footer update
	 * follow through scheduleRefresh.
	 */
	public void updateSelected(GifPickerListItem view, int position) {
		
		String s = items.get(position).thumbnailFilePath;		
		if (! selectedItems.contains(s))
			selectedItems.add(s);
		else
			selectedItems.remove(s);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		holder.check.setImageBitmap(selectedItems.contains(s) ? mChecked : mUnChecked);
		
		scheduleRefresh();
	}

	protected void refreshList()
	{
		notifyDataSetChanged();
		// The footer shows exactly when something is selected.
		activity.showMultiPanel(!selectedItems.isEmpty());
	}


	protected void scheduleRefresh() {
		// Calls within 50 ms of the first share one refresh; the flag resets only after that
		// refresh runs.
		if (! scheduled) {
			scheduled = true;
			mHandler.postDelayed( new Runnable() {
				@Override
				public void run() {

					refreshList();
					scheduled = false;

				}
			}, 50);
		}
	}
}

/*
 * Replaces ListPreference's dialog content with a single-choice list whose rows also carry a
 * drawable at their end, taken from images at the same index. Picking a row saves the value at
 * once and closes the dialog. setImages must be given one id per entry before the dialog opens,
 * since each row reads images[position].
 */
package com.bradetor.animgiflivewallpaper2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A ListPreference whose dialog shows an image beside each entry. images is matched to the entries
 * by index.
 */
public class ImageListPreference extends ListPreference {
	private int[] images;

	public ImageListPreference(Context context) {
		super(context);
	}

	public void setImages(int[] images) {
		this.images = images;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
				android.R.layout.select_dialog_singlechoice, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// Index 0 is the start drawable that the row layout may already set; it is kept,
				// while the end slot gets the image.
				Drawable[] drawables = view.getCompoundDrawablesRelative();
				view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], null,
						getContext().getResources().getDrawable(images[position]), null);
				return view;
			}
		};
		// findIndexOfValue gives -1 when the stored value is not among the entry values, and then
		// no row starts checked.
		builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = getEntryValues()[which].toString();
				// A change listener may refuse the value; the dialog closes either way.
				if (callChangeListener(value)) setValue(value);
				dialog.dismiss();
			}
		});
		// There is no OK button, because a tap already saves the choice.
		builder.setPositiveButton(null, null);
	}
}

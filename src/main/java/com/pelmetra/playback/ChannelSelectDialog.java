/*
 * Shows a single-choice list of channel names for one device and returns the tapped channel's
 * number through a callback. chNums and chNames are parallel arrays: position i names channel
 * chNums[i]. selected[0] sets the initial check. The callback must be set before a tap for the tap
 * to be heard, and any tap closes the dialog.
 */
package com.pelmetra.playback;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.pelmetra.avtechdvr.LiveOO;

/**
 * The device's channels as a list under the device title, the selected one checked. In "single"
 * mode (the one mode used) a tap picks that channel: the callback gets it and the dialog closes.
 */
public class ChannelSelectDialog extends Dialog {

	public interface ChannelSelectCallback {
		void cbGetChannelSelect(int[] selectChannels);
	}

	private final LiveOO o;
	private final int[] chNums;
	private final String[] chNames;
	private final int[] selected;
	private ChannelSelectCallback mCallback;

	public ChannelSelectDialog(Context context, int theme, LiveOO o, int[] chNums, String[] chNames,
			int[] selected, String mode) {
		super(context, theme);
		this.o = o;
		this.chNums = chNums;
		this.chNames = chNames;
		this.selected = selected;
	}

	public void setSelectedChannelCallback(ChannelSelectCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(o.Title);
		ListView list = new ListView(getContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_single_choice, chNames));
		// Every position whose number equals selected[0] is checked. selected must hold at least
		// one entry, and if nothing matches, no row is checked.
		for (int i = 0; i < chNums.length; i++) {
			if (chNums[i] == selected[0])
				list.setItemChecked(i, true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mCallback != null)
					mCallback.cbGetChannelSelect(new int[] { chNums[position] });
				dismiss();
			}
		});
		setContentView(list);
	}
}

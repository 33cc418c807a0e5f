/*
 * The constructor builds the title list once, so items added to the menu afterwards don't appear.
 * The popup is modal and half the screen wide. Callers construct it, set the listener, then call
 * show.
 */
package com.bellera.utils;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list under the action-bar button with the menu's titles in order. A tap closes it and
 * passes the tapped row's position, counted from 0.
 */
public class MenuPopup {

	private final ListPopupWindow mPopup;
	private OnMenuItemClickListener mOnMenuItemClickListener;

	public MenuPopup(Context context, MenuBuilder menu, View anchor) {
		List<CharSequence> titles = new ArrayList<CharSequence>();
		// Only titles are copied. The returned position indexes this list, which matches
		// menu.getItem(position) while the menu is unchanged.
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle());
		}
		mPopup = new ListPopupWindow(context);
		mPopup.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, titles));
		mPopup.setAnchorView(anchor);
		// Half the display width in pixels, for example 540 on a 1080-pixel-wide screen.
		mPopup.setContentWidth(context.getResources().getDisplayMetrics().widthPixels / 2);
		// Modal: touches outside close the popup instead of reaching the views behind it.
		mPopup.setModal(true);
		mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup closes before the listener runs, and also when no listener is set.
				mPopup.dismiss();
				if (mOnMenuItemClickListener != null) {
					mOnMenuItemClickListener.onMenuItemClick(position);
				}
			}
		});
	}

	public void show() {
		mPopup.show();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		mOnMenuItemClickListener = onMenuItemClickListener;
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int itemID);
	}
}

/*
 * Shows one name per row with the view_actor_row layout, whose root the ArrayAdapter base class
 * must be able to use as a TextView for the cast to hold. Each row, whether new or recycled, gets
 * font 3 from FontManager.
 */
package com.velnemex.telestar.ui.popups;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;

import java.util.List;

/**
 * List of the actors' and directors' names of a program.
 */
public class ActorsArrayAdapter extends ArrayAdapter<String> {

	public ActorsArrayAdapter(Context context, List<String> names) {
		super(context, R.layout.view_actor_row, names);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		FontManager.getInstance().setFont(view, 3);
		return view;
	}
}

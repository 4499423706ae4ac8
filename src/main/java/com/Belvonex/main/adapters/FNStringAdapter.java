package com.Belvonex.main.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter of plain strings, one text row each.
 */
public class FNStringAdapter extends ArrayAdapter<String> {

	public FNStringAdapter(Context context, List<String> list) {
		// Uses the platform's one-TextView row, so each string is shown as its own text.
		super(context, android.R.layout.simple_list_item_1, list);
	}
}

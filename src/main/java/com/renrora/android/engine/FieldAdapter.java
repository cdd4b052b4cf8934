package com.renrora.android.engine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each Field as a field_row: its label and its value.
 */
public class FieldAdapter extends ArrayAdapter<Field> {
	private LayoutInflater mInflater;

	public FieldAdapter(Context context, int textViewResourceId, ArrayList<Field> fields) {
		super(context, textViewResourceId, fields);
	}

	/**
	 * Must be called before the first getView.
	 */
	public void setInflater(LayoutInflater inflater) {
		mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.field_row, null);
		}
		Field field = getItem(position);
		if (field != null) {
			((TextView) row.findViewById(R.id.fieldLabel)).setText(field.getLabel());
			// A missing value shows as an empty line rather than "null".
			((TextView) row.findViewById(R.id.fieldValue)).setText(field.getValue() != null ? field.getValue() : "");
		}
		return row;
	}
}

/*
 * Feeds a spinner from a list of strings, building plain TextViews in code instead of inflating
 * layouts. The closed spinner shows the selected string centred in default_edit_color with
 * ic_spinner on its right. Each drop-down entry is a full-width row with black text on a white
 * background in a larger size. Item ids are the positions themselves.
 */
package com.renravo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.renravo.R;

import java.util.List;

public class SpinnerStringAdapter extends BaseAdapter implements SpinnerAdapter {

    private final Context context;
    private List<String> items;

    public SpinnerStringAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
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
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // A new view is built on every call. setPadding takes raw pixels, so the 16 is not scaled
        // by density, while setTextSize(18) is in sp.
        TextView view = new TextView(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        // The drop-down rows use 16 px padding and 18 sp text, compared with 8 px and 14 sp for
        // the closed spinner.
        view.setPadding(16, 16, 16, 16);
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setText(items.get(position));
        view.setTextColor(Color.parseColor("#000000"));
        view.setBackgroundColor(Color.parseColor("#FFFFFF"));

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(context);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER);
        view.setPadding(8, 8, 8, 8);
        view.setTextSize(14);
        // The third of the four drawable slots is the right side, so ic_spinner sits after the
        // text.
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_spinner, 0);
        view.setText(items.get(position));
        view.setTextColor(context.getResources().getColor(R.color.default_edit_color));
        return view;

    }
}

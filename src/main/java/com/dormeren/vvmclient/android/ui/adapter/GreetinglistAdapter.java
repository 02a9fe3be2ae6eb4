/*
 * Fills each list row with two labels for a Greeting, its type and whether it is active or
 * inactive, reusing a recycled row when the list passes one in.
 */
package com.dormeren.vvmclient.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dormeren.vvmclient.android.R;
import com.dormeren.vvmclient.android.storage.item.Greeting;

import java.util.ArrayList;

/**
 * One row per greeting: its type and whether it is active.
 */
public class GreetinglistAdapter extends ArrayAdapter<Greeting> {

    private final int mLayout;

    public GreetinglistAdapter(Context context, int layout, ArrayList<Greeting> greetings) {
        super(context, layout, greetings);
        // getView inflates rows itself from this layout, which must hold greeting_item_type and
        // greeting_item_state.
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both texts are overwritten below, so a recycled row keeps nothing from its earlier
        // greeting.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        Greeting greeting = getItem(position);
        // Any type other than CUSTOM_GREETING and NAME_GREETING gets the standard label.
        int typeText = R.string.greeting_setup_standard;
        if (greeting.getType() == Greeting.Type.CUSTOM_GREETING)
            typeText = R.string.greeting_setup_custom;
        else if (greeting.getType() == Greeting.Type.NAME_GREETING)
            typeText = R.string.greeting_setup_name;
        ((TextView) view.findViewById(R.id.greeting_item_type)).setText(typeText);
        ((TextView) view.findViewById(R.id.greeting_item_state)).setText(
                greeting.getState() == Greeting.State.ACTIVE ? R.string.greeting_state_active
                        : R.string.greeting_state_inactive);
        return view;
    }
}

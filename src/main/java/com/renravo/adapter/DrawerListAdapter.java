/*
 * Builds navigation drawer rows from a list of NavigationMenuItem entries. A TopLogoItem entry
 * becomes a header row with two role buttons. Their text colours follow the stored user role, and
 * a click saves a new role through MainActivity, rebuilds the menu and moves to SearchTrips. Every
 * other entry becomes a regular row with an icon, a title and an optional badge. The header row is
 * reported as disabled to the list, while its own click listener opens the Profile section.
 */
package com.renravo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renravo.MainActivity;
import com.renravo.R;
import com.renravo.Tools.AppUtils;
import com.renravo.Tools.PreferenceHelper;
import com.renravo.model.NavigationMenuItem;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

    private Context context;
    /**
     * getCount, getItem and getView all read this list, and item ids are just positions.
     */
    private ArrayList<NavigationMenuItem> drawerItems;

    public DrawerListAdapter(Context context, ArrayList<NavigationMenuItem> drawerItems) {
        this.context = context;
        this.drawerItems = drawerItems;
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not used, so every call inflates a new row and the listeners and colours
        // below are always applied to a fresh view.
        View rowView;
        NavigationMenuItem item = drawerItems.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (item.type == NavigationMenuItem.MenuItemType.TopLogoItem) {
                rowView = inflater.inflate(R.layout.drawer_list_item_logo, null);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click on the header outside the two buttons opens Profile. It passes
                        // true here, where the role handlers below pass false.
                        MainActivity.instance.navigateToSection(NavigationMenuItem.MenuAction.Profile, true);
                    }
                });
                final Button btnAsDriver = (Button) rowView.findViewById(R.id.btnAsDriver);
                final Button btnAsPassenger = (Button) rowView.findViewById(R.id.btnAsPassenger);
                // On tablets the button margins are replaced with 20 dp below both buttons and 12
                // dp to the right of the passenger button, converted by dpToPx. Setting the params
                // back is what applies the new margins.
                if (AppUtils.isTablet(context)){
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btnAsDriver.getLayoutParams ();
                    param.setMargins (0,0,0, AppUtils.dpToPx(context, 20));
                    btnAsDriver.setLayoutParams (param);

                    LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) btnAsPassenger.getLayoutParams ();
                    param2.setMargins (0,0,AppUtils.dpToPx(context, 12),AppUtils.dpToPx(context, 20));
                    btnAsPassenger.setLayoutParams (param2);
                }

                // The role flag is read with enabledByDefault as the fallback. With nothing
                // stored, the driver button gets default_color and the passenger button gets
                // counter_text_color. Any other stored value swaps the two colours.
                if (PreferenceHelper.readBoolean(context, PreferenceHelper.PreferenceKeys.userRoleKey,
                        Boolean.valueOf(PreferenceHelper.PreferenceFlags.enabledByDefault)) == PreferenceHelper.PreferenceFlags.enabledByDefault) {
                    btnAsDriver.setTextColor(rowView.getResources().getColor(R.color.default_color));
                    btnAsPassenger.setTextColor(rowView.getResources().getColor(R.color.counter_text_color));
                } else {
                    btnAsDriver.setTextColor(rowView.getResources().getColor(R.color.counter_text_color));
                    btnAsPassenger.setTextColor(rowView.getResources().getColor(R.color.default_color));
                }
                btnAsDriver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Acts only when the stored flag differs from enabledByDefault, so
                        // clicking an already highlighted driver button does nothing.
                        if (PreferenceHelper.readBoolean(context, PreferenceHelper.PreferenceKeys.userRoleKey,
                                Boolean.valueOf(PreferenceHelper.PreferenceFlags.enabledByDefault)) != PreferenceHelper.PreferenceFlags.enabledByDefault) {
                            // After the role is saved, the colours are swapped to match and the
                            // menu is rebuilt. The app then goes to SearchTrips unless that is
                            // already the current section.
                            MainActivity.instance.saveUserRole("Driver");
                            btnAsDriver.setTextColor(rowView.getResources().getColor(R.color.default_color));
                            btnAsPassenger.setTextColor(rowView.getResources().getColor(R.color.counter_text_color));
                            MainActivity.instance.buildMenuItems();
                            if (MainActivity.instance.currentSection != NavigationMenuItem.MenuAction.SearchTrips)
                                MainActivity.instance.navigateToSection(NavigationMenuItem.MenuAction.SearchTrips, false);
                        }
                    }
                });
                btnAsPassenger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Follows the same steps as the driver handler, with the role name
                        // Passenger and the colours reversed.
                        if (PreferenceHelper.readBoolean(context, PreferenceHelper.PreferenceKeys.userRoleKey,
                                Boolean.valueOf(PreferenceHelper.PreferenceFlags.enabledByDefault)) != PreferenceHelper.PreferenceFlags.disabledByDefault) {
                            MainActivity.instance.saveUserRole("Passenger");
                            btnAsDriver.setTextColor(rowView.getResources().getColor(R.color.counter_text_color));
                            btnAsPassenger.setTextColor(rowView.getResources().getColor(R.color.default_color));
                            MainActivity.instance.buildMenuItems();
                            if (MainActivity.instance.currentSection != NavigationMenuItem.MenuAction.SearchTrips)
                                MainActivity.instance.navigateToSection(NavigationMenuItem.MenuAction.SearchTrips, false);
                        }
                    }
                });
            } else {
                rowView = inflater.inflate(R.layout.drawer_list_item, null);
                ImageView imgIcon = (ImageView) rowView.findViewById(R.id.icon);
                TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
                TextView txtCounter = (TextView) rowView.findViewById(R.id.counter);
                TextView lblCode = (TextView) rowView.findViewById(R.id.lblCode);
                // lblCode is hidden here but still filled below with the ordinal of the item's
                // action, so the first MenuAction constant gives "0". The number is held in the
                // row without being shown.
                lblCode.setVisibility(View.GONE);
                // Each view is null-checked on its own, so a layout without one of them still
                // fills the rest.
                if (txtTitle != null) {
                    AppUtils.applyFont(txtTitle, context.getAssets(), AppUtils.FontType.FarsiFontRenraVo);
                    txtTitle.setTextSize(20);
                }
                if (txtCounter != null) {
                    AppUtils.applyFont(txtCounter, context.getAssets(), AppUtils.FontType.FarsiFontBNazanin);
                    txtCounter.setTextSize(20);
                }
                if (imgIcon != null) {
                    // displaying navigation drawer icons
                    imgIcon.setImageResource(drawerItems.get(position).getIcon());
                }
                if (txtTitle != null) {
                    // displaying navigation drawer menu titles
                    txtTitle.setText(drawerItems.get(position).getTitle());
                }

                if (txtCounter != null) {
                    // The counter shows a badge only for highlighted items. For all other items it
                    // is set to GONE and takes no space.
                    if (!drawerItems.get(position).isHighlighted()) {
                        txtCounter.setVisibility(View.GONE);
                    } else {
                        txtCounter.setText(drawerItems.get(position).getBadge());
                    }
                }
                if (lblCode != null) {
                    lblCode.setText(Integer.toString(drawerItems.get(position).getAction().ordinal()));
                }
            }
        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        // TopLogoItem rows return false here, so the list does not treat the header as a
        // selectable item. Every other row is enabled.
        return (drawerItems.get(position).type != NavigationMenuItem.MenuItemType.TopLogoItem);
    }
}

/*
 * Feeds a list of MenuSection objects to an ExpandableListView. Each section becomes a group row
 * showing its title, and each MenuItem becomes a child row showing its label and an icon found by
 * name among the mipmap resources. The adapter keeps the caller's list itself rather than a copy.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.helpers.Utils;

import com.lordedor.kojekmerchant.R;

import java.util.List;

public class MenuAdapter extends BaseExpandableListAdapter {
    public Context context;
    public List<MenuSection> sections;
    public LayoutInflater inflater;

    public MenuAdapter(Context context, List<MenuSection> sections) {
        this.sections = sections;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids come from MenuItem.id, and the caller must keep them unique for hasStableIds
        // to hold. Group ids are simply positions.
        return sections.get(groupPosition).items.get(childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Reuses the recycled row if one is passed in, and inflates a new one only when the view
        // is null.
        View v = view;
        if (v == null) {
            v = inflater.inflate(R.layout.slidingmenu_sectionitem, parent, false);
        }

        MenuItem item = sections.get(groupPosition).items.get(childPosition);
        ((TextView) v.findViewById(R.id.slidingmenu_sectionitem_label)).setText(item.label);
        ImageView img = v.findViewById(R.id.slidingmenu_sectionitem_icon);

        String iconName = item.iconName;
        Resources res = context.getResources();
        // getIdentifier returns 0 when no mipmap has that name. The else branch then throws, so a
        // wrong iconName crashes the list while the row is drawn instead of showing an empty icon.
        int imgResId = res.getIdentifier(iconName, "mipmap", context.getPackageName());

        if (imgResId != 0) {
            img.setImageDrawable(res.getDrawable(imgResId));
        } else {
            throw new RuntimeException(Utils.concat("Can't find drawable with name: ", iconName));
        }

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            v = inflater.inflate(R.layout.slidingmenu_sectionview, parent, false);
        }
        ((TextView) v.findViewById(R.id.slidingmenu_section_title)).setText(sections.get(groupPosition).title);
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so child-click handling gets every row.
        return true;
    }
}

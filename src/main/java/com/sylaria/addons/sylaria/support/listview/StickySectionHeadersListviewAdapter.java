/*
 * A cursor adapter that also supplies headers for a sticky-header list. getHeaderView fills the
 * sections field from the parent's section arrays and shows sections[position] as the header text.
 * getHeaderId reads that same field, so header ids fall back to positions until getHeaderView has
 * run once.
 */
package com.sylaria.addons.sylaria.support.listview;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.core.support.list.OCursorListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickySectionHeadersListviewAdapter extends OCursorListAdapter implements StickyListHeadersAdapter {

    private Object[] sections;
    private LayoutInflater inflater;

    public StickySectionHeadersListviewAdapter(Context context, Cursor cursor, int columnID) {
        super(context, cursor, columnID);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_section_header_layout, parent, false);
            viewHolder.container = (FrameLayout) convertView.findViewById(R.id.container);
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no indexer column, the header text is hidden.
        if (getIndexerColumn() != null) {
            // The "name" column uses getSections; any other indexer column uses getLongSections.
            if (getIndexerColumn().equals("name")){
                sections = getSections();
            } else {
                sections = getLongSections();
            }
            // Positions beyond the section array leave the header text as it was.
            if (sections.length > position) {
                String headerText = sections[position].toString();
                viewHolder.text.setText(headerText);
            }
        } else
            viewHolder.text.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        try {
            if (sections != null && sections.length > 0) {
                String str = sections[position].toString();
                if (str.length() > 0) {
                    // Returns the first character's code, e.g. "Apple" gives 'A' = 65, so sections
                    // with the same first letter share an id. Position is returned when there are
                    // no sections, the entry is empty, or the index fails.
                    return str.charAt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    class ViewHolder {
        FrameLayout container;
        TextView text;
    }
}

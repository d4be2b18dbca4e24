/*
 * Backs a list of attachment rows, each shown as a preview, a file name and a delete button. Rows
 * start empty and are filled through add, addAll or replaceAll, or are read from the "attachments"
 * many-to-many relation of a given row. getView inflates a new row view on every call and binds
 * only image attachments. The delete button removes the attachment by its _id through
 * IrAttachment, notifies the listener, and then refreshes the list. The holder and rowData fields
 * are shared by every getView call.
 */
package com.sylaria.addons.sylaria.support.listview;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylaria.R;
import com.sylaria.base.addons.ir.IrAttachment;
import com.sylaria.core.orm.ODataRow;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends BaseAdapter {

    private Context context;
    private List<ODataRow> items;
    /**
     * One holder is reused for all rows: each getView overwrites its fields and sets this same
     * object as the tag of every view.
     */
    private ViewHolder holder = new ViewHolder();
    private ItemDeletedListener delListener;
    private ODataRow rowData;
    private ODataRow dataRow;

    private IrAttachment irAttachment;

    public ImageListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        irAttachment = new IrAttachment(context, null);
    }

    public ImageListAdapter(Context context, ODataRow dataRow) {
        this.context = context;
        irAttachment = new IrAttachment(context, null);
        this.dataRow = dataRow;
        // In this constructor, items is the list returned by browseEach, so add and remove act on
        // that list.
        items = dataRow.getM2MRecord("attachments").browseEach();
    }

    public void setItemDeletedListener(ItemDeletedListener listener) {
        delListener = listener;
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
        // The item id is the attachment's local _id column, the same value deleteImage passes to
        // IrAttachment.
        return items.get(position).getInt("_id");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so no row view is ever recycled.
        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_row_item, null);

        holder.preview = (ImageView) convertView.findViewById(R.id.preview);
        holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
        holder.deleteBtn = (ImageView) convertView.findViewById(R.id.btnDelete);
        convertView.setTag(holder);

        rowData = items.get(position);
        if (rowData != null) {
            String fileType = rowData.getString("file_type");
            // Only rows whose file_type contains "image" get a name and a delete handler; other
            // rows keep the layout defaults.
            if (fileType.contains("image")) {
                String fileUri = rowData.getString("file_uri");
                // The string "false" marks a missing URI; in that case the drawable placeholder is
                // shown instead of loading through Picasso.
                if (!fileUri.equals("false")) {
                    Uri uri = Uri.parse(fileUri);
                    Picasso.with(context).load(uri).into(holder.preview);
                } else
                    holder.preview.setImageResource(R.drawable.image);
                holder.fileName.setText(rowData.getString("name"));
                holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured per view, so the click deletes the row this view
                        // was built for.
                        deleteImage(position);
                        notifyDataSetChanged();
                    }
                });

            }
        }
        return convertView;
    }

    /**
     * Deletes by _id and reports the old position to the listener. It then reloads the list from
     * the relation, if there is a row, so positions match the stored attachments again.
     */
    public void deleteImage(int position) {
        int attachmentId = items.get(position).getInt("_id");
        irAttachment.delete(attachmentId);
        if (delListener != null)
            delListener.onItemDeleted(position);
        // Without a row (context-only constructor) the deleted item is just dropped.
        if (dataRow != null)
            replaceAll(dataRow.getM2MRecord("attachments").browseEach());
        else
            items.remove(position);
        notifyDataSetChanged();
    }

    public void add(ODataRow newItem) {
        items.add(newItem);
        notifyDataSetChanged();
    }

    public void addAll(List<ODataRow> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Clearing first means the new list fully replaces the old one rather than being appended.
     */
    public void replaceAll(List<ODataRow> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Field slots for one inflated image_row_item view.
     */
    private class ViewHolder {
        ImageView preview, deleteBtn;
        TextView fileName;
    }
}

package com.norlalor.mobilelibrary.util.interfaces;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.util.ListHeader;

import java.util.List;

/**
 * Generic class to help display (and navigate) a list
 * that includes headers based on some factor of the elements
 * To implement this class you need to get the key value from the item means
 * you need it implement getKey and arrange method.
 */
public abstract class Headerer<ItemType> {
    private SparseArray<ListHeader> headers;

    /**
     * To add the items to your list
     * @param items
     */
    public void setItems(List<ItemType> items) {
        // Rebuilt on every call. A null or empty list leaves no headers, so every position reads
        // as an item.
        headers = new SparseArray<>();
        if (null != items && items.size() > 0) {
            // Headers are added only where the key changes, so arrange must leave equal keys next
            // to each other or one key gets several headers.
            arrange(items);
            String previous_key = "";
            for (int i = 0; i < items.size(); i++) {
                final ItemType item = items.get(i);
                String new_key = getKey(item);

                // A null key adds no header and keeps previous_key, so that item falls under the
                // header above it.
                if (null != new_key && !new_key.equals(previous_key)) {
                    // Key is the position in the combined list: item index plus headers already
                    // added. Keys A, A, B give headers at 0 and 3, and items at 1, 2 and 4.
                    headers.append(headers.size() + i, new ListHeader(new_key));
                    previous_key = new_key;
                }
            }
        }
    }
    public abstract void arrange(List<ItemType> items);

    public abstract String getKey(ItemType item);

    /**
     * Position counts headers and items together.
     */
    public boolean isHeader(int position) {
        return headers != null && headers.get(position) != null;
    }

    /**
     * This is responsible for finding the header view and update the text through the
     * listener attached, it is called from the adapter of the listview.
     *
     * @param position
     * @param convertView
     * @param parent
     * @return the header view
     */
    public View getItemView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            convertView = vi.inflate(R.layout.picker_header, parent, false);
            holder = new ViewHolder();

            holder.label = (TextView) convertView.findViewById(R.id.picker_header);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ListHeader header = headers.get(position);
        if(header != null){
            if(holder !=null)
            holder.label.setText(header.getName());
        }
        return convertView;
    }
    static class ViewHolder {
        TextView label;
    }
    /**
     * Tells how many headers are before the given index
     *
     * @param index index to check
     * @return number of headers, if any, before this position
     */
    public int headersBefore(int index) {
        int num = 0;
        if (this.headers == null) {
            return num;
        }
        // Keys were appended in ascending order, so counting stops at the first key not below
        // index.
        for (int i = 0; i < headers.size() && headers.keyAt(i) < index; i++) {
            num++;
        }        return num;
    }
    /**
     * Tells how many headers exist
     *
     * @return number of headers
     */
    public int headerCount() {
        if (null == headers) {
            return 0;
        } else {
            return headers.size();
        }
    }

    /**
     * this will tell the headers before and return the ending index
     *
     * @param index
     * @return the index including headers
     */
    public int includingHeaders(int index) {
        if (headers != null) {
            // Maps an item index to its combined position. With headers at 0 and 3, item 2 tries
            // 3, which is a header, then 4, where two headers precede it, so it returns 4.
            for (int i = 1; i <= headers.size(); i++) {
                int new_position = index + i;
                // safety first
                if (!isHeader(new_position)) {
                    int what_we_think = headersBefore(new_position);
                    if (what_we_think == i) {
                        // we need to go as far back as the first header works, but no further
                        return new_position;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Returns the header at i, else the last header at a lower position, or null when there is
     * none.
     */
    public ListHeader getHeaderFor(int i) {
        if (null == headers) {
            return null;
        } else if (null != headers.get(i)) {
            return headers.get(i);
        } else {
            ListHeader last_seen = null;
            for (int j = 0; j < i; j++) {
                ListHeader local_header = headers.get(j);
                if (null != local_header) {
                    last_seen = local_header;
                }
            }
            return last_seen;
        }
    }
}

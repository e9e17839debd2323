/*
 * Grid adapter whose items are photo urls, with the column count handed to the base dynamic-grid
 * adapter. Each getView call inflates a new cell, starts a Glide load of that position's url with
 * a placeholder, and routes the cell's delete tap to the hosting UploadImageActivity by position.
 */
package com.jaltalia.jaltalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jaltalia.jaltalia.R;
import com.jaltalia.jaltalia.UploadImageActivity;

import java.util.ArrayList;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * Photo grid of UploadImageActivity, reordered by DynamicGridView. Each cell shows the photo at its
 * url and a delete control that asks UploadImageActivity to delete the photo at that position.
 */
public class UploadImageAdapter extends BaseDynamicGridAdapter<String> {

    Context context;

    /**
     * context must be an UploadImageActivity, because the delete listener casts it to that type.
     */
    public UploadImageAdapter(Context context, ArrayList<String> urls, int columns) {
        super(urls, columns);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh cell is inflated on every call; convertView is never reused.
        View cellView = inflater.inflate(R.layout.upload_image_item, parent, false);
        ImageView image = (ImageView) cellView.findViewById(R.id.upload_cell_image);
        ImageView delete = (ImageView) cellView.findViewById(R.id.upload_cell_delete);

        Glide.with(context).load(getItem(position))
                .placeholder(R.drawable.nopicture)
                .into(image);

        // The position is captured when the cell is built, so a tap reports the index this cell
        // had when it was last drawn.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UploadImageActivity) context).deleteImage(position);
            }
        });

        return cellView;
    }
}

/*
 * Pages through a user's photos; each JSONObject supplies "url" and "id". instantiateItem inflates
 * pager_image and shows a bitmap from CacherSingleton when one is cached. Otherwise it tags the
 * ImageView with the url and starts a DownloadImagesTask. It also wires the page's flag button to
 * UserProfileActivity.flagUserPhoto, so the context must be a UserProfileActivity.
 */
package com.jaltalia.jaltalia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltalia.jaltalia.R;
import com.jaltalia.jaltalia.UserProfileActivity;
import com.jaltalia.jaltalia.helpers.CacherSingleton;
import com.jaltalia.jaltalia.helpers.DownloadImagesTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerAdapter extends PagerAdapter {
    Context context;
    ArrayList<JSONObject> images;
    LayoutInflater layoutInflater;

    public ImagePagerAdapter(Context context, ArrayList<JSONObject> images) {
        this.context = context;
        this.images=images;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One page per photo object in the list passed in.
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = layoutInflater.inflate(R.layout.pager_image, container, false);
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.pager_image);
        ImageView flagPhoto = (ImageView) itemView.findViewById(R.id.flag_photo);
        final JSONObject image = images.get(position);
        try {
            String imageValue = "";
            if(image.has("url")){
                imageValue = image.getString("url");
            }
            // A photo without a "url" key gets no image at all.
            if(imageValue.length() > 0){
                Bitmap userImageBitmap = CacherSingleton.getInstance().getCacheImage(imageValue);
                if(userImageBitmap != null) {
                    imageView.setImageBitmap(userImageBitmap);
                }
                else {
                    // The url is stored as the view's tag before the view is handed to
                    // DownloadImagesTask.
                    imageView.setTag(imageValue);
                    new DownloadImagesTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageView);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        flagPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read only when tapped; a photo without "id" just prints the exception
                // and flags nothing.
                try {
                    ((UserProfileActivity) context).flagUserPhoto(image.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The page must be added to the container here, since ViewPager does not attach the
        // returned view itself.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the root of pager_image is a RelativeLayout; any other root type would
        // throw ClassCastException here.
        container.removeView((RelativeLayout) object);
    }
}

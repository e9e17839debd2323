package com.jaltalia.jaltalia.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the picture whose url is the ImageView's tag, keeps it in CacherSingleton under that
 * url and shows it, cut into a circle when round is set.
 */
public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
    private boolean round;
    private ImageView imageView;

    public DownloadImagesTask(boolean round){
        this.round = round;
    }

    @Override
    protected Bitmap doInBackground(ImageView... imageViews) {
        imageView = imageViews[0];
        String url = (String) imageView.getTag();
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if(bitmap != null){
                CacherSingleton.getInstance().addCacheImage(url, bitmap);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(bitmap != null){
            imageView.setImageBitmap(round ? ImageHelper.getRoundBitmap(bitmap) : bitmap);
        }
    }
}

package com.jaltalia.jaltalia.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.jaltalia.jaltalia.R;

public class ImageHelper {

    /**
     * Shows the picture at url cut into a circle: from the cache when it was downloaded before,
     * otherwise through a DownloadImagesTask. A null or empty url shows the round placeholder.
     */
    public static void setRoundImageFromBitmap(Context context, ImageView imageView, String url){
        if(url == null || url.length() == 0){
            imageView.setImageResource(R.drawable.nopicround);
            return;
        }
        Bitmap cached = CacherSingleton.getInstance().getCacheImage(url);
        if(cached != null){
            imageView.setImageBitmap(getRoundBitmap(cached));
        } else {
            imageView.setTag(url);
            new DownloadImagesTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageView);
        }
    }

    /**
     * The largest centred circle of the bitmap, transparent outside it.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap){
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}

// Stands in for the QuickBlox content (file) service: an upload is kept as a file under
// java.io.tmpdir/quickblox-content and answered with its file:// url.
package com.quickblox.content;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class QBContent {
    public static void uploadFile(InputStream in, QBEntityCallback<String> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try (InputStream data = in) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "quickblox-content");
            dir.mkdirs();
            File file = File.createTempFile("upload", ".jpg", dir);
            Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            main.post(() -> callback.onSuccess(Uri.fromFile(file).toString(), new Bundle()));
        } catch (IOException e) {
            main.post(() -> callback.onError(new QBResponseException(e.getMessage())));
        }
    }
}

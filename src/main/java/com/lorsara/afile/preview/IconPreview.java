/*
 * Fills an ImageView for a file: an image file loads through Universal Image Loader, and any other
 * entry gets a fixed icon picked by its name's type.
 */
package com.lorsara.afile.preview;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lorsara.Utilities.TypeUtil;
import com.lorsara.cloud.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class IconPreview {

    /**
     * A picture shows itself through the image loader; anything else shows its type's icon.
     */
    public static void getPhotoPreview(Activity activity, File file, ImageView icon) {
        String name = file.getName();
        // Only a regular file with an image extension is loaded; a folder with such a name gets an
        // icon.
        if (file.isFile() && TypeUtil.isImageTypeByFilenameExtension(name)) {
            ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), icon);
            return;
        }
        // Cancels a load still pending for this view, so a late image does not cover the icon set
        // below.
        ImageLoader.getInstance().cancelDisplayTask(icon);
        switch (TypeUtil.getFiletypeByFilename(name)) {
            case DOC:
                icon.setImageResource(TypeUtil.docByDrawable(name));
                break;
            case VIDEO:
                icon.setImageResource(R.drawable.video);
                break;
            case AUDIO:
                icon.setImageResource(R.drawable.music);
                break;
            default:
                icon.setImageResource(R.drawable.file);
        }
    }
}

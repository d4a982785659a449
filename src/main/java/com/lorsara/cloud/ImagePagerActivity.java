package com.lorsara.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.lorsara.Utilities.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows a picture of the device, from the extras URLPath (the pictures' URLs) and Position.
 * The device path after the address is encoded as the players do, without its leading slash, so
 * that a name with '#' or a space is asked for whole.
 */
public class ImagePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        String[] urls = getIntent().getStringArrayExtra("URLPath");
        int position = getIntent().getIntExtra("Position", 0);
        ImageView image = (ImageView) findViewById(R.id.pager_image);
        if (urls == null || position >= urls.length) return;
        String url = urls[position];
        int path = url.indexOf('/', url.indexOf("://") + 3) + 1;
        String device = url.substring(path).replaceFirst("^/+", "");
        ImageLoader.getInstance().displayImage(url.substring(0, path) + Utilities.UrlEnCode(device), image);
    }
}

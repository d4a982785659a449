package com.lorsara.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows a picture of the device, from the extras URLPath (the pictures' URLs) and Position.
 */
public class ImagePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        String[] urls = getIntent().getStringArrayExtra("URLPath");
        int position = getIntent().getIntExtra("Position", 0);
        ImageView image = (ImageView) findViewById(R.id.pager_image);
        if (urls != null && position < urls.length) ImageLoader.getInstance().displayImage(urls[position], image);
    }
}

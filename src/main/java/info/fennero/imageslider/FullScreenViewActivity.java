package info.fennero.imageslider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import info.fennero.R;

import java.io.File;

/**
 * Shows one avatar full screen: the file in the "image" extra, or the default avatar when that file
 * does not exist (yet).
 */
public class FullScreenViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fullscreen_image);
        ImageView imgDisplay = (ImageView) findViewById(R.id.imgDisplay);
        String path = getIntent().getStringExtra("image");
        Bitmap bitmap = null;
        if (path != null && new File(path).exists()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap != null) {
            imgDisplay.setImageBitmap(bitmap);
        } else {
            imgDisplay.setImageResource(R.drawable.avatar_contact);
        }
    }
}

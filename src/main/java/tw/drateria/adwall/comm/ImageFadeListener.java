package tw.drateria.adwall.comm;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageFadeListener extends tw.drateria.adwall.imageloader.core.f.c {
    private static List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !shownUrls.contains(imageUri);
            if (firstDisplay) {
                tw.drateria.adwall.imageloader.core.c.b.a(imageView, 500);
                shownUrls.add(imageUri);
            }
        }
    }
}

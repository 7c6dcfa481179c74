package tw.drateria.adwall.comm;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.imageloader.core.ImageLoader;
import tw.drateria.adwall.imageloader.core.ImageLoaderConfiguration;

public class ImageLoaderProxy {
    private ImageLoaderProxy() {
    }

    public static ImageLoader imageLoader() {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(SdkConfig.getContext())
                    .a(3)
                    .a()
                    .a(new tw.drateria.adwall.imageloader.a.a.b.c())
                    .b(30 * 1024 * 1024)
                    .a(tw.drateria.adwall.imageloader.core.a.g.LIFO)
                    .b();

            ImageLoader.getInstance().init(config);
        }
        return ImageLoader.getInstance();
    }
}

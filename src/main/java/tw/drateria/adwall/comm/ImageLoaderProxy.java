/*
 * Returns the shared Universal Image Loader, initializing it with this SDK's configuration on the
 * first call. The configuration uses 3 worker threads, a 30 MB disk cache (31,457,280 bytes) with
 * MD5-derived file names, one cached size per image in memory, and LIFO task order so the most
 * recently requested images load first.
 */
package tw.drateria.adwall.comm;

import tw.drateria.adwall.SdkConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ImageLoaderProxy {
    private ImageLoaderProxy() {
    }

    public static ImageLoader imageLoader() {
        // Initialization happens only if nothing has initialized the shared loader yet; otherwise
        // the existing configuration is kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(SdkConfig.getContext())
                    .threadPoolSize(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(30 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();

            ImageLoader.getInstance().init(config);
        }
        return ImageLoader.getInstance();
    }
}

/*
 * Builds, once, the display options shared by image loads. The same stub drawable is shown while
 * loading, for an empty URI and on failure. Images are cached in memory and on disk, EXIF
 * orientation is honored, and the view is cleared before each load.
 */
package tw.drateria.adwall.comm;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.image.ImageAssets;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageOptions {
    private static DisplayImageOptions defaultOptions = null;

    public static DisplayImageOptions build() {
        // The options are created on the first call and reused afterwards, so the stub drawable is
        // loaded from assets only once.
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder().showImageOnLoading(ImageAssets.loadDrawableSafe(SdkConfig.getContext(), "ol_sdk_image_stub.png"))
                    .showImageForEmptyUri(ImageAssets.loadDrawableSafe(SdkConfig.getContext(), "ol_sdk_image_stub.png"))
                    .showImageOnFail(ImageAssets.loadDrawableSafe(SdkConfig.getContext(), "ol_sdk_image_stub.png"))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .resetViewBeforeLoading(true)
                    .build();
        }
        return defaultOptions;
    }
}

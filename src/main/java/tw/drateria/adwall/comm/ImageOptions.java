package tw.drateria.adwall.comm;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.imageloader.core.DisplayImageOptions;

public class ImageOptions {
    private static DisplayImageOptions defaultOptions = null;

    public static DisplayImageOptions build() {
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder().a(ImageAssets.loadDrawableSafe(SdkConfig.getContext(), "ol_sdk_image_stub.png"))
                    .b(ImageAssets.loadDrawableSafe(SdkConfig.getContext(), "ol_sdk_image_stub.png"))
                    .c(ImageAssets.loadDrawableSafe(SdkConfig.getContext(), "ol_sdk_image_stub.png"))
                    .b(true)
                    .c(true)
                    .d(true)
                    .a(true)
                    .a();
        }
        return defaultOptions;
    }
}

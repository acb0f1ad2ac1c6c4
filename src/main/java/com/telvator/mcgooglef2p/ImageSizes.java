package com.telvator.mcgooglef2p;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The image's own size for each texture stored in the assets already padded to powers of two, read
 * from the asset "image_sizes.txt": one "name width height" line each (name as loadTexture gets it,
 * without extension). An image not listed there is padded when it is loaded.
 */
public class ImageSizes {
    public static class Size {
        public int width;
        public int height;
        public Bitmap loadingBitmap;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Map<String, Size> sizes = new HashMap<>();

    public ImageSizes(AssetManager assets) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open("image_sizes.txt")))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3) {
                    sizes.put(f[0], new Size(Integer.parseInt(f[1]), Integer.parseInt(f[2])));
                }
            }
        } catch (IOException e) {
            // No list: every image is padded when loaded.
        }
    }

    public Size getImageSize(String name) {
        return sizes.get(name);
    }
}

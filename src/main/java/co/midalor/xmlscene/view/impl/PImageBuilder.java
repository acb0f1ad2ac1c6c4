package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image stretched over the frame the scene gives it.
 */
public class PImageBuilder extends AbsPConcreteViewBuilder<ImageView> {

    @Override
    protected ImageView createNewView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }
}

/*
 * Holds a background that is either a parsed color or an image path, plus size, position and tile
 * mode, and turns it into the view's background drawable. setupValue fills in the color or the
 * path from a CSS value. Size and position arrive through setters that other attributes call.
 * applyTo then builds a ColorDrawable or a CSSBitmapDrawable from these fields and sets it on the
 * view. override pushes this instance's set fields onto another CSSBackground, and clone builds a
 * fresh instance from them.
 */
package com.valrabex.cssengine.attribute;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.CSSUtil;
import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.drawable.CSSBitmapDrawable;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSBackground implements ICSSAttribute {
    /**
     * Integer.MIN_VALUE marks "no color": clone, override and applyTo compare color against it to
     * decide whether a color was set, so a real color equal to this value counts as unset.
     */
    public static final int COLOR_DEFAULT_VALUE = Integer.MIN_VALUE;
    public static final CSSBackgroundRepeat.TileMode TILE_MODE_DEFAULT_VALUE = CSSBackgroundRepeat.TileMode.Repeat;
    private static final String blankStr = "";
    /**
     * Image path with url(, ) and ../ removed by setupValue; null means there is no image.
     */
    private String path;
    private Integer color = COLOR_DEFAULT_VALUE;
    private CSSBackgroundRepeat.TileMode tileMode = TILE_MODE_DEFAULT_VALUE;
    private CSSDimension width;
    private CSSDimension height;
    private CSSDimension positionX;
    private CSSDimension positionY;

    @Override
    public CSSBackground clone() {
        // Only set fields are copied. width, height, tileMode and path are shared by reference,
        // while positionX and positionY get their own objects from clone().
        CSSBackground background = new CSSBackground();
        if (null != width) {
            background.width = width;
        }
        if (null != height) {
            background.height = height;
        }
        if (null != tileMode) {
            background.tileMode = tileMode;
        }
        if (!this.color.equals(Integer.MIN_VALUE)) {
            background.color = this.color;
        }
        if (null != path) {
            background.path = path;
        }
        if (null != positionX) {
            background.positionX = positionX.clone();
        }
        if (null != positionY) {
            background.positionY = positionY.clone();
        }
        return background;
    }

    public CSSBackground repeat(CSSBackgroundRepeat.TileMode tileMode) {
        this.tileMode = tileMode;
        return this;
    }

    @Override
    public String getValue() {
        return width + " " + height;
    }

    @Override
    public void applyTo(CSSStyle style, View view) {
        Drawable backgroundDrawable = null;
        // The color drawable is built first, so when a path is also set and its bitmap loads, the
        // bitmap drawable replaces it; if the bitmap is null, the color drawable stays.
        if (!this.color.equals(Integer.MIN_VALUE)) {
            // In the layout editor the color is set directly, and the method stops before any
            // image loading.
            if (view.isInEditMode()) {
                view.setBackgroundColor(color);
                return;
            }
            backgroundDrawable = new ColorDrawable(color);
        }

        if (null != path) {
            // In edit mode an image background is skipped entirely, and the view's background is
            // left untouched.
            if (view.isInEditMode()) {
                return;
            }
            Bitmap bitmapImg = CSSEngine.assetsContext().getImage(view.getContext(), path);
            if (bitmapImg != null) {
                backgroundDrawable = new CSSBitmapDrawable(view.getContext().getResources(), bitmapImg);
            }
        }
        // apply the tile mode to bitmap backgrounds
        if (null != tileMode && backgroundDrawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) backgroundDrawable;
            // Repeat tiles both axes, RepeatX and RepeatY each tile one axis, NoRepeat clears
            // tiling with null modes, and Fill leaves the drawable's tiling as it is.
            switch (tileMode) {
                case Repeat:
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    break;
                case RepeatX:
                    bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                    break;
                case RepeatY:
                    bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
                    break;
                case NoRepeat:
                    bitmapDrawable.setTileModeXY(null, null);
                    break;
                case Fill:
                    break;
                default:
                    bitmapDrawable.setGravity(Gravity.FILL);
                    break;
            }
        }
        if (backgroundDrawable != null) {
            // Size and position reach only a CSSBitmapDrawable; a ColorDrawable background ignores
            // width, height and both position fields.
            if (backgroundDrawable instanceof CSSBitmapDrawable) {
                ((CSSBitmapDrawable) backgroundDrawable).setSize(width, height);
                ((CSSBitmapDrawable) backgroundDrawable).setPosition(positionX, positionY);
            }
            CSSUtil.setViewBackground(view, backgroundDrawable);
        }
    }

    @Override
    public void setupValue(String attributeValue) {
        // Null or empty input leaves both color and path unchanged.
        if (TextUtils.isEmpty(attributeValue)) {
            return;
        }
        try {
            // Color.parseColor throws IllegalArgumentException for anything it can't read as a
            // color, which sends the value to the image-path branch; a valid color clears any
            // earlier path.
            color = Color.parseColor(attributeValue);
            this.path = null;
        } catch (IllegalArgumentException e) {
            // Every url(, ) and ../ is removed, so url(../img/bg.png) becomes img/bg.png. The
            // color is reset to the unset marker so that only the image is drawn.
            path = attributeValue.replace("url(", blankStr);
            path = path.replace(")", blankStr);
            path = path.replace("../", blankStr);
            color = Integer.MIN_VALUE;
        }
    }

    @Override
    public void override(ICSSAttribute newAttribute) {
        // Writes this instance's set fields onto newAttribute, which must be a CSSBackground or
        // the cast throws. Fields that are null or unset here keep the target's values.
        if (null != width) {
            ((CSSBackground) newAttribute).width = width;
        }
        if (null != height) {
            ((CSSBackground) newAttribute).height = height;
        }
        if (null != positionX) {
            ((CSSBackground) newAttribute).positionX = positionX;
        }
        if (null != positionY) {
            ((CSSBackground) newAttribute).positionY = positionY;
        }
        if (null != tileMode) {
            ((CSSBackground) newAttribute).tileMode = tileMode;
        }
        if (!this.color.equals(Integer.MIN_VALUE)) {
            ((CSSBackground) newAttribute).color = this.color;
        }
        if (null != path) {
            ((CSSBackground) newAttribute).path = path;
        }
    }

    @Override
    public void adjustLayout(View view, CSSStyle style) {
        ;
    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {
        ;
    }

    public CSSBackgroundRepeat.TileMode getTileMode() {
        return tileMode;
    }

    public Integer getColor() {
        return color;
    }

    public String getPath() {
        return path;
    }

    public CSSDimension getPositionX() {
        return positionX;
    }

    public CSSDimension getPositionY() {
        return positionY;
    }

    public CSSDimension getWidth() {
        return width;
    }

    public CSSDimension getHeight() {
        return height;
    }

    public void setTileMode(CSSBackgroundRepeat.TileMode tileMode) {
        this.tileMode = tileMode;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPositionX(CSSDimension positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(CSSDimension positionY) {
        this.positionY = positionY;
    }

    public void setWidth(CSSDimension width) {
        this.width = width;
    }

    public void setHeight(CSSDimension height) {
        this.height = height;
    }

    public void position(CSSDimension x, CSSDimension y) {
        positionX = x;
        positionY = y;
    }

    public void setSize(CSSDimension width, CSSDimension height) {
        this.width = width;
        this.height = height;
    }

    public enum Repeat {
        BOTH, X, Y, NO
    }

}

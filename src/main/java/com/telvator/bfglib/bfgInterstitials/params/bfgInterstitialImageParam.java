/*
 * Gson-bound data for one overlay image: its url and a list of buttons. Each button is an integer
 * rectangle in image pixels with the id of the transition it starts. jsonIsValid rejects an empty
 * url and any null button, button without a transitionId, or button of zero or negative size. A
 * missing button list passes.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One image of an overlay and its buttons: rectangles in the image's pixels, each starting a
 * transition of the scenario.
 */
public class bfgInterstitialImageParam implements JsonValidator {
  @SerializedName("url")
  @Expose
  public String url;

  @SerializedName("buttons")
  @Expose
  public List<Button> buttons;

  public static class Button {
    @SerializedName("transitionId")
    @Expose
    public String transitionId;

    @SerializedName("x")
    @Expose
    public int x;

    @SerializedName("y")
    @Expose
    public int y;

    @SerializedName("width")
    @Expose
    public int width;

    @SerializedName("height")
    @Expose
    public int height;

    public boolean contains(float px, float py) {
      // Half-open bounds: x 10 with width 20 covers 10 up to just under 30, so 30 falls in a
      // button that starts there instead.
      return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
    }
  }

  @Override
  public boolean jsonIsValid() {
    if (this.url == null || this.url.length() == 0) {
      return false;
    }
    // A null list is accepted and gives an image with nothing to tap.
    if (this.buttons != null) {
      for (Button button : this.buttons) {
        if (button == null || button.transitionId == null || button.transitionId.length() == 0
            || button.width <= 0 || button.height <= 0) {
          return false;
        }
      }
    }
    return true;
  }
}

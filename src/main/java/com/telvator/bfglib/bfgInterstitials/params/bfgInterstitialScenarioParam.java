/*
 * Holds one interstitial scenario parsed by Gson: overlays, each with landscape and portrait image
 * assets, and transitions that link overlays and buttons. jsonIsValid checks this graph in three
 * passes. It first indexes overlays by id, then indexes transitions and checks their target
 * overlays, then checks every button against the transition index. getOverlay and getTransition
 * look up by those ids. Decoded bitmaps are cached per URL in a transient map guarded by the
 * object's monitor.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A scenario from the scenario service: overlays (each an image per orientation) joined by
 * transitions, and an optional payload for the game. The downloaded images are kept here, outside
 * of the JSON.
 */
public class bfgInterstitialScenarioParam implements JsonValidator {
  @SerializedName("id")
  @Expose
  public String id;

  @SerializedName("payload")
  @Expose
  public String payload;

  @SerializedName("overlays")
  @Expose
  public List<Overlay> overlays;

  @SerializedName("transitions")
  @Expose
  public List<bfgInterstitialTransitionParam> transitions;

  /**
   * Transient, so Gson neither writes nor reads it. It is created lazily by cacheImage and keyed
   * by image URL.
   */
  private transient Map<String, Bitmap> mImages;

  public static class Overlay {
    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("assets")
    @Expose
    public bfgInterstitialAssetsParam assets;
  }

  /**
   * Valid when it has an id, at least one overlay and one transition, each valid, overlay ids and
   * transition ids are unique, every transition that leads to an overlay names one that exists,
   * and every button names an existing transition.
   */
  @Override
  public boolean jsonIsValid() {
    // A missing id or an empty list fails at once, before the maps below are built.
    if (this.id == null || this.id.length() == 0
        || this.overlays == null || this.overlays.isEmpty()
        || this.transitions == null || this.transitions.isEmpty()) {
      return false;
    }

    Map<String, Overlay> overlaysById = new HashMap<>();
    for (Overlay overlay : this.overlays) {
      if (overlay == null || overlay.id == null || overlay.id.length() == 0
          || overlay.assets == null || !overlay.assets.jsonIsValid()
          || overlaysById.put(overlay.id, overlay) != null) {
        return false;
      }
    }

    Map<String, bfgInterstitialTransitionParam> transitionsById = new HashMap<>();
    for (bfgInterstitialTransitionParam transition : this.transitions) {
      if (transition == null || !transition.jsonIsValid()
          || transitionsById.put(transition.id, transition) != null) {
        return false;
      }
      // Only scenario-start and trigger-overlay transitions must name an overlay that exists;
      // other types skip this check.
      boolean leadsToOverlay = bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START.equals(transition.type)
          || bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY.equals(transition.type);
      if (leadsToOverlay && !overlaysById.containsKey(transition.toOverlayId)) {
        return false;
      }
    }

    // Runs after the transition loop so transitionsById is complete; buttons of both orientations
    // are checked.
    for (Overlay overlay : this.overlays) {
      for (bfgInterstitialImageParam image : new bfgInterstitialImageParam[] {overlay.assets.HDL, overlay.assets.HDP}) {
        if (image != null && image.buttons != null) {
          for (bfgInterstitialImageParam.Button button : image.buttons) {
            if (!transitionsById.containsKey(button.transitionId)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  public Collection<String> allAssets() {
    // The LinkedHashSet keeps a URL shared by several images once, in first-seen order.
    Collection<String> urls = new LinkedHashSet<>();
    // Expects a scenario that passed jsonIsValid; a null overlay or null assets would throw here.
    for (Overlay overlay : this.overlays) {
      if (overlay.assets.HDL != null) {
        urls.add(overlay.assets.HDL.url);
      }
      if (overlay.assets.HDP != null) {
        urls.add(overlay.assets.HDP.url);
      }
    }
    return urls;
  }

  /**
   * Linear search that returns null when no overlay has the id.
   */
  public Overlay getOverlay(String overlayId) {
    for (Overlay overlay : this.overlays) {
      if (overlay.id.equals(overlayId)) {
        return overlay;
      }
    }
    return null;
  }

  public bfgInterstitialTransitionParam getTransition(String transitionId) {
    for (bfgInterstitialTransitionParam transition : this.transitions) {
      if (transition.id.equals(transitionId)) {
        return transition;
      }
    }
    return null;
  }

  public synchronized Bitmap getImage(String url) {
    return (mImages != null) ? mImages.get(url) : null;
  }

  public synchronized void cacheImage(String url, Bitmap image) {
    if (mImages == null) {
      mImages = new HashMap<>();
    }
    mImages.put(url, image);
  }
}

package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A value that differs by app store, such as a product id or a store link.
 */
public class bfgInterstitialStoreParam implements JsonValidator {
  @SerializedName("google")
  @Expose
  public String google;

  @SerializedName("amazon")
  @Expose
  public String amazon;

  @Override
  public boolean jsonIsValid() {
    return (this.google != null && this.google.length() > 0)
        || (this.amazon != null && this.amazon.length() > 0);
  }
}

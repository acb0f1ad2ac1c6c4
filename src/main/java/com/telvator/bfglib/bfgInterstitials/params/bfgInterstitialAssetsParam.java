/*
 * Gson-mapped pair of optional image entries read from the "HDL" and "HDP" keys, validated through
 * JsonValidator.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialAssetsParam implements JsonValidator {
  @SerializedName("HDL")
  @Expose
  public bfgInterstitialImageParam HDL;

  @SerializedName("HDP")
  @Expose
  public bfgInterstitialImageParam HDP;

  public boolean jsonIsValid() {
    // At least one entry must exist, and each present one must also pass its own check; both null
    // gives false.
    boolean isValid = this.HDL != null || this.HDP != null;
    if (this.HDL != null) {
      isValid = isValid && this.HDL.jsonIsValid();
    }
    if (this.HDP != null) {
      isValid = isValid && this.HDP.jsonIsValid();
    }
    return isValid;
  }
}

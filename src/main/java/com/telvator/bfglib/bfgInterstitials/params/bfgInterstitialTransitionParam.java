/*
 * Gson-mapped transition record whose type must be one of eleven string constants, alongside ids,
 * overlay ids and two store sub-objects. jsonIsValid decides whether a parsed record is usable and
 * consults triggerURL's own validator. isTracked and triggersPayload then classify the type. Both
 * classifiers switch on type directly, so they need a non-null type and belong after a successful
 * jsonIsValid.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialTransitionParam implements JsonValidator {
  /**
   * jsonIsValid and isTracked accept exactly these eleven values; triggersPayload accepts all but
   * SCENARIO_START and HARD_CLOSE. Matching is exact and case-sensitive.
   */
  public static final String TRANSITION_TYPE_REPUSH = "REPUSH";
  public static final String TRANSITION_TYPE_OPEN_DEEPLINK = "OPEN_DEEPLINK";
  public static final String TRANSITION_TYPE_OPEN_REFERRAL_URL = "OPEN_REFERRAL_URL";
  public static final String TRANSITION_TYPE_OPEN_APPSTORE = "OPEN_APPSTORE";
  public static final String TRANSITION_TYPE_TRIGGER_OVERLAY = "TRIGGER_OVERLAY";
  public static final String TRANSITION_TYPE_OPEN_SURVEY = "OPEN_SURVEY";
  public static final String TRANSITION_TYPE_OPEN_EXTERNAL_URL = "OPEN_EXTERNAL_URL";
  public static final String TRANSITION_TYPE_SCENARIO_START = "SCENARIO_START";
  public static final String TRANSITION_TYPE_HARD_CLOSE = "HARD_CLOSE";
  public static final String TRANSITION_TYPE_OPEN_INTERNAL_URL = "OPEN_INTERNAL_URL";
  public static final String TRANSITION_TYPE_TRIGGER_PURCHASE = "TRIGGER_PURCHASE";

  @SerializedName("type")
  @Expose
  public String type;

  @SerializedName("id")
  @Expose
  public String id;

  @SerializedName("immutableId")
  @Expose
  public String immutableId;

  @SerializedName("fromOverlayId")
  @Expose
  public String fromOverlayId;

  @SerializedName("toOverlayId")
  @Expose
  public String toOverlayId;

  @SerializedName("sku")
  @Expose
  public bfgInterstitialStoreParam sku;

  @SerializedName("triggerURL")
  @Expose
  public bfgInterstitialStoreParam triggerURL;

  /**
   * Stays false when the JSON omits the key, because Gson builds the object through the implicit
   * no-argument constructor.
   */
  @SerializedName("preventStart")
  @Expose
  public Boolean preventStart = false;

  @Override
  public boolean jsonIsValid() {
    // A null type or id maps to -1, which the >= 0 bound rejects; a 46-character type gives 46,
    // above 45, so the interim flag starts false.
    int typeLength = this.type != null ? this.type.length() : -1;
    int idLength = this.id != null ? this.id.length() : -1;
    boolean success = typeLength >= 0 && typeLength <= 45
        && idLength >= 0 && idLength <= 100
        && this.immutableId != null && this.immutableId.length() > 0;

    // triggerURL is consulted only while the interim flag is true, and a failing triggerURL
    // rejects the record outright.
    if (this.triggerURL != null && success) {
      if (!this.triggerURL.jsonIsValid()) {
        return false;
      }
    }

    if (this.type == null) {
      return false;
    }

    // A recognised type passes only with a non-empty id and immutableId, and this recomputed value
    // is what the method returns; any unlisted string, such as "repush" in lower case, fails.
    switch (this.type) {
    case TRANSITION_TYPE_REPUSH:
    case TRANSITION_TYPE_OPEN_DEEPLINK:
    case TRANSITION_TYPE_OPEN_REFERRAL_URL:
    case TRANSITION_TYPE_OPEN_APPSTORE:
    case TRANSITION_TYPE_TRIGGER_OVERLAY:
    case TRANSITION_TYPE_OPEN_SURVEY:
    case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
    case TRANSITION_TYPE_SCENARIO_START:
    case TRANSITION_TYPE_HARD_CLOSE:
    case TRANSITION_TYPE_OPEN_INTERNAL_URL:
    case TRANSITION_TYPE_TRIGGER_PURCHASE: {
      success = this.id != null && this.id.length() > 0;
      if (success) {
        success = this.immutableId != null && this.immutableId.length() > 0;
      }
      break;
    }
    default:
      success = false;
    }

    return success;
  }

  public boolean isTracked() {
    // Every type jsonIsValid accepts counts as tracked; a null type throws NullPointerException
    // from the string switch.
    switch (this.type) {
    case TRANSITION_TYPE_REPUSH:
    case TRANSITION_TYPE_OPEN_DEEPLINK:
    case TRANSITION_TYPE_OPEN_REFERRAL_URL:
    case TRANSITION_TYPE_OPEN_APPSTORE:
    case TRANSITION_TYPE_TRIGGER_OVERLAY:
    case TRANSITION_TYPE_OPEN_SURVEY:
    case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
    case TRANSITION_TYPE_SCENARIO_START:
    case TRANSITION_TYPE_HARD_CLOSE:
    case TRANSITION_TYPE_OPEN_INTERNAL_URL:
    case TRANSITION_TYPE_TRIGGER_PURCHASE:
      return true;
    default:
      return false;
    }
  }

  public boolean triggersPayload() {
    // Same set as isTracked minus SCENARIO_START and HARD_CLOSE, which return false here.
    switch (this.type) {
      case TRANSITION_TYPE_REPUSH:
      case TRANSITION_TYPE_OPEN_DEEPLINK:
      case TRANSITION_TYPE_OPEN_REFERRAL_URL:
      case TRANSITION_TYPE_OPEN_APPSTORE:
      case TRANSITION_TYPE_TRIGGER_OVERLAY:
      case TRANSITION_TYPE_OPEN_SURVEY:
      case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
      case TRANSITION_TYPE_OPEN_INTERNAL_URL:
      case TRANSITION_TYPE_TRIGGER_PURCHASE:
        return true;
      default:
        return false;
    }
  }
}

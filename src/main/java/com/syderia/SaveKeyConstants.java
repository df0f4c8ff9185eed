/*
 * Holds the string keys for flat string maps that describe permits and payments, where a dotted
 * key names a field of a nested part, such as the value inside charge. The Permit and Payment
 * groups repeat the same strings, so a permit map and a payment map use identical keys for the
 * fields they share. Changing one value without its twin makes the two kinds diverge.
 */
package com.syderia;

public class SaveKeyConstants {
    /**
     * Permit-only fields: prefix, permitNumber and isCancelled have no Payment twin.
     */
    public static final String PermitPrefixKey = "prefix";
    public static final String PermitVehicleLicensePlateKey = "vehicle";
    public static final String PermitPermitNumberKey = "permitNumber";
    /**
     * charge and feeCharge each carry the same three parts: type, value and currency code.
     */
    public static final String PermitChargeTypeKey = "charge.chargeType";
    public static final String PermitChargeValueKey = "charge.chargeValue";
    public static final String PermitChargeCurrencyCodeKey = "charge.currencyCode";
    public static final String PermitFeeChargeTypeKey = "feeCharge.chargeType";
    public static final String PermitFeeChargeValueKey = "feeCharge.chargeValue";
    public static final String PermitFeeChargeCurrencyCodeKey = "feeCharge.currencyCode";
    /**
     * Same string as PaymentExpiryTimeKey, so both kinds keep expiry under one key.
     */
    public static final String PermitExpiryTimeKey = "expiryTime";
    public static final String PermitBayNameKey = "bayName";
    public static final String PermitIsCancelledKey = "isCancelled";

    /**
     * Bay detail keys nest under bayDetails, and the location sits one level deeper under
     * bayDetails.bayLocation.
     */
    public static final String PermitBayDetailsUniqueNameKey = "bayDetails.uniqueName";
    public static final String PermitBayDetailsIsMeteredKey = "bayDetails.isMetered";
    public static final String PermitBayDetailsCanSelectSyderiaAccount = "bayDetails.canSelectSyderiaAccount";
    public static final String PermitBayDetailsCanSelectPaymentMethod = "bayDetails.canSelectPaymentMethod";
    public static final String PermitBayDetailsCanAcceptPaymentKey = "bayDetails.canAcceptPayment";
    public static final String PermitBayDetailsBayLocationLatitudeKey = "bayDetails.bayLocation.latitude";
    public static final String PermitBayDetailsBayLocationLongitudeKey = "bayDetails.bayLocation.longitude";

    /**
     * Despite BayDetails in the constant names, these stored keys start with region, not
     * bayDetails; the count key shares the region.points prefix with the points key.
     */
    public static final String PermitBayDetailsRegionPointsCountKey = "region.points.count";
    public static final String PermitBayDetailsRegionPointsKey = "region.points";

    /**
     * As with region, the ptz keys are not nested under bayDetails.
     */
    public static final String PermitBayDetailsPtzNameKey = "ptz.name";
    public static final String PermitBayDetailsPtzDescriptionKey = "ptz.description";
    public static final String PermitBayDetailsPtzTypeKey = "ptz.ptzType";
    public static final String PermitBayDetailsPtzMaxOccTimeKey = "ptz.maxOccTime";
    public static final String PermitBayDetailsPtzBayTypeKey = "ptz.bayType";
    public static final String PermitBayDetailsPtzRequiresPaymentKey = "ptz.requiresPayment";
    public static final String PermitBayDetailsPtzAllowAutoPayKey = "ptz.allowAutoPay";

    /**
     * Payment keys below match their Permit twins wherever the field is shared; sessionId,
     * minutesToPurchase, isStopped, totalMinutesPurchased, processedOn, paymentType and the quote
     * keys occur only here.
     */
    public static final String PaymentSessionIdKey = "sessionId";
    public static final String PaymentExpiryTimeKey = "expiryTime";
    public static final String PaymentMinutesToPurchaseKey = "minutesToPurchase";
    public static final String PaymentIsStoppedKey = "isStopped";
    public static final String PaymentVehicleLicensePlateKey = "vehicle";
    public static final String PaymentChargeTypeKey = "charge.chargeType";
    public static final String PaymentChargeValueKey = "charge.chargeValue";
    public static final String PaymentChargeCurrencyCodeKey = "charge.currencyCode";
    public static final String PaymentFeeChargeTypeKey = "feeCharge.chargeType";
    public static final String PaymentFeeChargeValueKey = "feeCharge.chargeValue";
    public static final String PaymentFeeChargeCurrencyCodeKey = "feeCharge.currencyCode";
    public static final String PaymentBayNameKey = "bayName";
    /**
     * totalMinutesPurchased is a separate key from minutesToPurchase, so both values can sit in
     * one map.
     */
    public static final String PaymentTotalMinutesPurchasedKey = "totalMinutesPurchased";
    public static final String PaymentProcessedOnKey = "processedOn";
    public static final String PaymentPaymentTypeKey = "paymentType";

    /**
     * Identical to the Permit bay detail keys, including the bayLocation nesting.
     */
    public static final String PaymentBayDetailsUniqueNameKey = "bayDetails.uniqueName";
    public static final String PaymentBayDetailsIsMeteredKey = "bayDetails.isMetered";
    public static final String PaymentBayDetailsCanSelectSyderiaAccount = "bayDetails.canSelectSyderiaAccount";
    public static final String PaymentBayDetailsCanSelectPaymentMethod = "bayDetails.canSelectPaymentMethod";
    public static final String PaymentBayDetailsCanAcceptPaymentKey = "bayDetails.canAcceptPayment";
    public static final String PaymentBayDetailsBayLocationLatitudeKey = "bayDetails.bayLocation.latitude";
    public static final String PaymentBayDetailsBayLocationLongitudeKey = "bayDetails.bayLocation.longitude";
    /**
     * Kept under region like the Permit equivalents, not under bayDetails.
     */
    public static final String PaymentBayDetailsRegionPointsCountKey = "region.points.count";
    public static final String PaymentBayDetailsRegionPointsKey = "region.points";

    /**
     * ptz keys are again top-level, matching the Permit set.
     */
    public static final String PaymentBayDetailsPtzNameKey = "ptz.name";
    public static final String PaymentBayDetailsPtzDescriptionKey = "ptz.description";
    public static final String PaymentBayDetailsPtzTypeKey = "ptz.ptzType";
    public static final String PaymentBayDetailsPtzMaxOccTimeKey = "ptz.maxOccTime";
    public static final String PaymentBayDetailsPtzBayTypeKey = "ptz.bayType";
    public static final String PaymentBayDetailsPtzRequiresPaymentKey = "ptz.requiresPayment";
    public static final String PaymentBayDetailsPtzAllowAutoPayKey = "ptz.allowAutoPay";

    /**
     * Quote keys exist only for payments and nest under quote.
     */
    public static final String PaymentQuoteStartTimeKey = "quote.startTime";
    public static final String PaymentQuoteExpiryTimeKey = "quote.expiryTime";
    public static final String PaymentQuoteFeeKey = "quote.fee";
    public static final String PaymentQuoteSmartphoneCreditCardServiceFeeKey = "quote.smartphoneCreditCardServiceFee";
    public static final String PaymentQuoteEncryptedDetailsKey = "quote.encryptedDetails";
}

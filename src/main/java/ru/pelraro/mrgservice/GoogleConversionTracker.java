/*
 * Reports conversions to the Google conversion tracking library through reflection, using a
 * conversion id and labels taken from the GoogleConversion configuration element. The three report
 * methods make the same call and differ only in the label, each sending a value of 0.00 and false
 * as the last argument. reportAutomatedUsage turns on the library's automated usage reporting for
 * the conversion id. Every method does nothing while the element is disabled or the device runs
 * below API 9, and forwardInstallReceiver passes install broadcasts to the library's
 * InstallReceiver.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class GoogleConversionTracker extends XmlConfigElement {
  /**
   * Attributes missing from the configuration leave these fields as empty strings, which are then
   * sent unchanged.
   */
  private String conversionId = "";
  private String firstRunLabel = "";
  private String effectiveRegLabel = "";
  private String firstPurchaseLabel = "";

  @Override
  String getElementName() {
    return "GoogleConversion";
  }

  void forwardInstallReceiver(Context context, Intent intent) {
    if (isEnabled()) {
      // A fresh InstallReceiver is created by reflection for each broadcast.
      ReflectionUtils.createInstance("com.google.ads.conversiontracking.InstallReceiver")
        .invoke("onReceive", new Class[] {Context.class, Intent.class}, context, intent);
    }
  }

  @Override
  protected void applyAttribute(String key, String value) {
    // Keys other than the four known ones are ignored.
    if ("conversionId".equals(key)) {
      conversionId = value;
    } else if ("firstRunLabel".equals(key)) {
      firstRunLabel = value;
    } else if ("effectiveRegLabel".equals(key)) {
      effectiveRegLabel = value;
    } else if ("firstPurchaseLabel".equals(key)) {
      firstPurchaseLabel = value;
    }
  }

  @Override
  boolean isEnabled() {
    boolean enabledByPlatform = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD); // Android 2.3+
    return super.isEnabled() && enabledByPlatform;
  }

  void reportAutomatedUsage() {
    if (!isEnabled()) {
      return;
    }

    Context context = MRGService.getContext();
    ReflectionUtils.invokeStaticVoid("com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter",
                                     "enableAutomatedUsageReporting", new Class[]{Context.class, String.class},
                                     new Object[]{context, conversionId});
  }

  void reportEffectiveRegistration() {
    if (!isEnabled()) {
      return;
    }

    // Uses the context held by MRGService instead of taking one as a parameter.
    Context context = MRGService.getContext();
    ReflectionUtils.invokeStaticVoid("com.google.ads.conversiontracking.AdWordsConversionReporter",
                                     "reportWithConversionId", new Class[]{Context.class, String.class, String.class, String.class, boolean.class},
                                     new Object[]{context, conversionId, effectiveRegLabel, "0.00", false});
  }

  void reportFirstRun() {
    if (!isEnabled()) {
      return;
    }

    Context context = MRGService.getContext();
    ReflectionUtils.invokeStaticVoid("com.google.ads.conversiontracking.AdWordsConversionReporter",
                                     "reportWithConversionId", new Class[]{Context.class, String.class, String.class, String.class, boolean.class},
                                     new Object[]{context, conversionId, firstRunLabel, "0.00", false});
  }

  void reportFirstPurchase() {
    if (!isEnabled()) {
      return;
    }

    Context context = MRGService.getContext();
    ReflectionUtils.invokeStaticVoid("com.google.ads.conversiontracking.AdWordsConversionReporter",
                                     "reportWithConversionId", new Class[]{Context.class, String.class, String.class, String.class, boolean.class},
                                     new Object[]{context, conversionId, firstPurchaseLabel, "0.00", false});
  }
}

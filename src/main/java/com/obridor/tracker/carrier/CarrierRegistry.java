/*
 * Maps carrier codes to shared tracker singletons so callers can pick a TrackingProvider by name.
 * The map is filled on the first lookup, inside a synchronized static method, and later calls only
 * read from it. Several keys point at one instance, so aliases such as UPS_MI and the spelled-out
 * Mail Innovations name resolve to the same object.
 */
package com.obridor.tracker.carrier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CarrierRegistry {

  /** save the detail carrier with key. */
  public static Map carriers = Collections.synchronizedMap(new HashMap());

  /**
   * get the carrier object via different key.
   * 
   * @param key carrier key 
   * @return the carrier object
   */
  public static synchronized TrackingProvider getCarrier(String key) {
    // Runs only while the map is empty, so the fill happens once; the synchronized method keeps
    // two first callers from both filling it.
    if (carriers.size() == 0) {
      carriers.put("UPS", UpsCarrier.getInstance());
      // toUpperCase yields UPS MAIL INNOVATIONS, matching the way the lookup below normalizes its
      // key.
      carriers.put("UPS Mail Innovations".toUpperCase(), UpsMiCarrier.getInstance());
      carriers.put("UPS_MI", UpsMiCarrier.getInstance());
      carriers.put("USPS", UspsCarrier.getInstance());

      carriers.put("FEDEX", FedExTracker.getInstance());
      carriers.put("DHL", DhlTracker.getInstance());
      carriers.put("TNT", TntCarrier.getInstance());
      carriers.put("PARCELFORCE", ParcelforceTracker.getInstance());
      carriers.put("ROYALMAIL", RoyalMailTracker.getInstance());

      carriers.put("ONTRAC", OnTracTracker.getInstance());

      carriers.put("CANADAPOST", CanadaPostTracker.getInstance());
      carriers.put("PUROLATOR", PurolatorTracker.getInstance());
      carriers.put("ESTAFETA", EstafetaTracker.getInstance());

      carriers.put("SWISSPOST", SwissPostTracker.getInstance());
      carriers.put("ARAMEX", AramexTracker.getInstance());
      carriers.put("CITYLINK", CityLinkTracker.getInstance());
      carriers.put("NORWAYPOST", NorwayPostTracker.getInstance());
      carriers.put("LASERSHIP", LaserShipTracker.getInstance());
      carriers.put("BRAZILIANPOST", BrazilianPostTracker.getInstance());
      carriers.put("SPANISHPOST", SpanishPostTracker.getInstance());
      carriers.put("PITTOHIO", PittOhioTracker.getInstance());
      carriers.put("PRESTIGE", PrestigeTracker.getInstance());
      carriers.put("DHL DE/GERMANY", DhlDeTracker.getInstance());
      carriers.put("DHL_DE", DhlDeTracker.getInstance());
      carriers.put("YAMATO", YamatoCarrier.getInstance());
      carriers.put("JAPAN_EMS", JapanPostTracker.getInstance());

      carriers.put("ENSENDA", EnsendaTracker.getInstance());

      carriers.put("LOOMIS", LoomisExpressTracker.getInstance());
      carriers.put("DPD", DpdTracker.getInstance());
      carriers.put("STREAMLITE", StreamliteTracker.getInstance());
      carriers.put("RUSSIANPOST", RussianPostTracker.getInstance());
      carriers.put("NZPOST", NzPostTracker.getInstance());
      carriers.put("HONGKONGPOST", HongKongPostTracker.getInstance());
      carriers.put("SINGPOST", SingPostTracker.getInstance());
      carriers.put("AUSTRALIAPOST", AustraliaPostTracker.getInstance());

      carriers.put("SDA", SdaTracker.getInstance());

      carriers.put("HERMESDE", HermesTracker.getInstance());

      carriers.put("DANMARKPOST", DanmarkPostTracker.getInstance());
      carriers.put("YODEL", YodelCarrier.getInstance());

      carriers.put("SAUDIPOST", SaudiPostTracker.getInstance());
      carriers.put("WORLDNET", WorldnetCarrier.getInstance());

      carriers.put("CHINAPOST", ChinaPostTracker.getInstance());
      carriers.put("CHINAEMS", ChinaEmsTracker.getInstance());
      // IPARCEL and SWEDENPOST share one SwedenPostTracker instance.
      carriers.put("IPARCEL", SwedenPostTracker.getInstance());
      carriers.put("SWEDENPOST", SwedenPostTracker.getInstance());
      carriers.put("DYNAMEX", DynamexTracker.getInstance());

    }
    // The key is upper-cased, so fedex, FedEx and FEDEX all find the same entry; an unknown key
    // returns null and a null key throws NullPointerException.
    return (TrackingProvider) carriers.get(key.toUpperCase());
  }

}

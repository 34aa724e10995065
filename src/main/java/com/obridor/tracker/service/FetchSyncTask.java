/*
 * Fetches the synced parcel list for an email and user key, parses the delimited text reply into
 * Parcel objects, and posts the list to the Handler as Message.obj. Each entry gives one Parcel.
 * Its display carrier name comes from the code in the second field, its tracking number is the
 * upper-cased first field, and its memo is the third field or an empty string. The carrier names
 * produced here are the ones the sync tasks later turn back into codes. The task keeps no state
 * between runs, and each run builds a fresh list.
 */
package com.obridor.tracker.service;

import android.os.Handler;
import android.os.Message;

import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.util.TrackingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class FetchSyncTask implements Runnable
{
	private String userKey;
    private String email;
    private Handler handler;
    
    public FetchSyncTask(Handler handler, String email, String userKey)
    {
      this.handler = handler;
      this.userKey = userKey;
      this.email = email;
    }
    
  public final void run()
  {
	      String response = TrackingUtils.fetchSyncData(this.email, this.userKey);
	      
		    // The list stays empty unless the reply contains the field separator after its first
		    // character. A reply that starts with "@#@", or has no field separator at all, is
		    // posted as an empty list.
		    List packages = new ArrayList();
		    // entries are separated by "@,@", fields within an entry by "@#@"
		    if (response.indexOf("@#@") > 0)
		    {
		      // Pattern.split drops trailing empty strings, so a reply ending in "@,@" adds no
		      // empty entry. An empty entry in the middle splits into one field and is skipped
		      // below.
		      String[] entries = Pattern.compile("@,@").split(response);
		      for (int i = 0; i < entries.length; i++)
		      {
		        String[] fields = Pattern.compile("@#@").split(entries[i]);
		        // An entry needs at least a tracking number and a carrier code. For example, a
		        // lone "ab12" is dropped, while "ab12@#@" also splits to one field and is dropped.
		        if (fields.length < 2) {
		          continue;
		        }
		        Parcel parcel = new Parcel();
		        // fields[1] only selects the carrier name. fields[0] becomes the parcel's tracking
		        // number.
		        String carrierCode = fields[1];
		        // This is the default for any code not matched below. An unknown code such as
		        // "xyz", or an empty second field, becomes "UPS" rather than skipping the entry.
		        String carrierName = "UPS";
		        // Every comparison ignores case, so "fedex", "FEDEX" and "FedEx" all yield
		        // "FedEx". Most branches copy the code unchanged, and only a few rename it.
		        if ("FedEx".equalsIgnoreCase(carrierCode)) {
		          carrierName = "FedEx";
		        }
		        else if ("UPS".equalsIgnoreCase(carrierCode)) {
		          carrierName = "UPS";
		        }
		        else if ("UPS_MI".equalsIgnoreCase(carrierCode)) {
		          // Only "UPS Mail Innovations" and "DHL DE/GERMANY" are turned back into "ups_mi"
		          // and "dhl_de" by the sync tasks. Other names are sent back to the server merely
		          // lower-cased.
		          carrierName = "UPS Mail Innovations";
		        }
		        else if ("USPS".equalsIgnoreCase(carrierCode)) {
		          carrierName = "USPS";
		        }
		        else if ("Aramex".equalsIgnoreCase(carrierCode)) {
		          carrierName = "Aramex";
		        }
		        else if ("CanadaPost".equalsIgnoreCase(carrierCode)) {
		          carrierName = "CanadaPost";
		        }
		        else if ("DHL".equalsIgnoreCase(carrierCode)) {
		          carrierName = "DHL";
		        }
		        else if ("Estafeta".equalsIgnoreCase(carrierCode)) {
		          carrierName = "Estafeta";
		        }
		        else if ("OnTrac".equalsIgnoreCase(carrierCode)) {
		          carrierName = "OnTrac";
		        }
		        else if ("Purolator".equalsIgnoreCase(carrierCode)) {
		          carrierName = "Purolator";
		        }
		        else if ("SwissPost".equalsIgnoreCase(carrierCode)) {
		          carrierName = "SwissPost";
		        }
		        else if ("TNT".equalsIgnoreCase(carrierCode)) {
		          carrierName = "TNT";
		        }
		        else if ("Citylink".equalsIgnoreCase(carrierCode)) {
		          carrierName = "Citylink";
		        }
		        else if ("NorwayPost".equalsIgnoreCase(carrierCode)) {
		          carrierName = "NorwayPost";
		        }
		        else if ("ABF".equalsIgnoreCase(carrierCode)) {
		          carrierName = "ABF";
		        }
		        else if ("Parcelforce".equalsIgnoreCase(carrierCode)) {
		          carrierName = "Parcelforce";
		        }
		        else if ("RoyalMail".equalsIgnoreCase(carrierCode)) {
		          carrierName = "RoyalMail";
		        }
		        else if ("LaserShip".equalsIgnoreCase(carrierCode)) {
			          carrierName = "LaserShip";
			        }
		        else if ("BrazilianPost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "BrazilianPost";
			        }
		        else if ("SpanishPost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "SpanishPost";
			        }
		        else if ("Pittohio".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Pittohio";
			        }
		        else if ("Prestige".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Prestige";
			        }
		        else if ("Dhl_de".equalsIgnoreCase(carrierCode)) {
			          // The display name differs from the code, so it relies on the reverse
			          // mapping in the sync tasks to round-trip.
			          carrierName = "DHL DE/GERMANY";
			        }
		        else if ("Yamato".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Yamato";
			        }
		        else if ("Ensenda".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Ensenda";
			    }
		        else if ("Loomis".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Loomis";
			    }
		        else if ("Japan_EMS".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Japan_EMS";
			    }
		        else if ("Streamlite".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Streamlite";
			    }
		        else if ("DPD".equalsIgnoreCase(carrierCode)) {
			          carrierName = "DPD";
			    }
		        else if ("DPD_DE".equalsIgnoreCase(carrierCode)) {
			          // Both "DPD" and "DPD_DE" map to "DPD", so a parcel imported from either is
			          // later pushed back as "dpd".
			          carrierName = "DPD";
			    }
		        else if ("RUSSIANPOST".equalsIgnoreCase(carrierCode)) {
			          // The stored name is "Russianpost". TrackingPingService compares the carrier
			          // with "RUSSIANPOST" ignoring case, so its special handling still applies.
			          carrierName = "Russianpost";
			    }
		        else if ("nzpost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "nzpost";
			    }
		        else if ("hongkongpost".equalsIgnoreCase(carrierCode)) {
			          // The name is recased to "HongkongPost", and the sync tasks send it back as
			          // "hongkongpost".
			          carrierName = "HongkongPost";
			    }
		        else if ("singpost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "SingPost";
			    }
		        else if ("AustraliaPost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "AustraliaPost";
			    }
		        else if ("HermesDE".equalsIgnoreCase(carrierCode)) {
			          carrierName = "HermesDE";
			    }
		        else if ("SDA".equalsIgnoreCase(carrierCode)) {
			          carrierName = "SDA";
			    }
		        else if ("DanmarkPost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "DanmarkPost";
			    }
		        else if ("Yodel".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Yodel";
			    }
		        else if ("SaudiPost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "SaudiPost";
			    }
		        else if ("Worldnet".equalsIgnoreCase(carrierCode)) {
			          carrierName = "Worldnet";
			    }
		        else if ("chinapost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "chinapost";
			    }
		        else if ("chinaems".equalsIgnoreCase(carrierCode)) {
			          carrierName = "chinaems";
			    }
		        else if ("iparcel".equalsIgnoreCase(carrierCode)) {
			          carrierName = "iparcel";
			    }
		        else if ("swedenpost".equalsIgnoreCase(carrierCode)) {
			          carrierName = "swedenpost";
			    }
		        else if ("dynamex".equalsIgnoreCase(carrierCode)) {
			          carrierName = "dynamex";
			    }
		        // Example: "ab12@#@FedEx@#@X9" gives carrier "FedEx", tracking number "AB12" and
		        // memo "X9". A two-field entry gets an empty memo.
		        parcel.setCarrier(carrierName);
		        // toUpperCase() uses the device's default locale. Tracking numbers already in
		        // upper case pass through unchanged.
		        parcel.setTrackingNumber(fields[0].toUpperCase());
		        // Any fourth or later field is ignored.
		        if (fields.length >= 3) {
		            parcel.setMemo(fields[2]);
		        } else {
		            parcel.setMemo("");
		        }
		        packages.add(parcel);
		      }
		    }
		    // The list is posted after every completed parse, with zero elements when nothing
		    // matched. Its raw elements are all Parcel instances.
		    Message message = Message.obtain();
		    message.obj = packages;
		    this.handler.sendMessage(message);
  }
}

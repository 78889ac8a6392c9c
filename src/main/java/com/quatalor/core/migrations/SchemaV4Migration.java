/*
 * Moves profile data stored under fixed address keys (home, postal, billing, work and any extra
 * addresses) into an indexed address array, and records that the move has been done.
 * migrateDataIfNeeded checks a stored status flag, calls migrateData, and sets the flag only when
 * migrateData returns true. While moving values, migrateData fills the protected replaceMap,
 * fieldMap and indexMap, so a subclass can apply the same old-to-new mapping to other stored data
 * after the call.
 */
package com.quatalor.core.migrations;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.preferences.AppStatusCache;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class SchemaV4Migration {
   /**
    * The flag is stored under the fixed version "4.0.0". schemaSource is only checked for null, so
    * with a null source this returns false and the migration runs again on every call.
    */
   public boolean hasDoneMigrationForLocation(Context context, String schemaSource) {
      return (schemaSource != null && AppStatusCache.schemaMigrationStatus(context, "4.0.0"));
   }

   /**
    * With a null schemaSource nothing is recorded.
    */
   public void setHasDoneMigrationForLocation(Context context, String schemaSource) {
      if (schemaSource != null)
         AppStatusCache.setSchemaMigrationStatus(context, true, "4.0.0");
   }

   public boolean migrateDataIfNeeded(ProfileStore profileStore, Context context, String schemaSource) {
      boolean hasSchemaBeenUpdated = false;
      if (!hasDoneMigrationForLocation(context, schemaSource)) {
         // When migrateData returns false the flag stays unset, so the next call tries again.
         if (migrateData(profileStore, context)) {
            hasSchemaBeenUpdated = true;
            setHasDoneMigrationForLocation(context, schemaSource);
         }
      }
      return hasSchemaBeenUpdated;
   }

   /**
    * Maps each old address key to its new indexed array path, e.g.
    * AddressDetails.HomeAddress.Street to AddressDetails.Address[0].Street.
    */
   protected Map<String, String> replaceMap;
   /**
    * Maps each old address key to the array child element it was derived from.
    */
   protected Map<String, Element> fieldMap;
   /**
    * Maps each old address key to the array index that was current when it was processed.
    */
   protected Map<String, Integer> indexMap;

   public boolean migrateData(ProfileStore profileStore, Context context) {
      Schema schema = Schema_.getInstance_(context);
      // Without an address array element in the schema there is nowhere to move data, so the
      // method returns false and leaves storage untouched.
      Element arrayAddressElement = new ProfileManager(profileStore).getArrayAddressElement(schema.addressRootElement());
      if (arrayAddressElement != null) {
         // addressPaths - these are the types of old address we need to move to array
         boolean changes = false;
         int currentIndex = 0;
         ArrayList<String> addressPaths = new ArrayList<String>(Arrays.asList(".HomeAddress.", ".PostalAddress.", ".BillingAddress.", ".WorkAddress."));

         // if we have extra addresses, add ".ExtraAddress." entries for each of those, as we can pull the address indexes from there
         String extraAddresesAll = profileStore.getData("AddressDetails.ExtraAddresses.All");
         if (extraAddresesAll != null) {
            // An ExtraAddresses value such as "2,,5" adds ExtraAddress[2] and ExtraAddress[5];
            // empty pieces are skipped.
            String[] indexes = extraAddresesAll.split(",");
            for (String s : indexes) {
               if (s.length() > 0) {
                  addressPaths.add(".ExtraAddresses.ExtraAddress[" + s + "].");
               }
            }
         }

         // setup containers
         replaceMap = new HashMap<>();
         fieldMap = new HashMap<>();
         indexMap = new HashMap<>();

         String addressIndexesToKeep = null;

         // for each address type
         for (int a = 0; a < addressPaths.size(); a++) {
            String addressPrefix = addressPaths.get(a);
            boolean addressDataIsFound = false;

            // check each field
            for (Element element : arrayAddressElement.getChildElements()) {
               // Take a child whose key is AddressDetails.Address.Street under the parent
               // AddressDetails.Address. At index 0, the HomeAddress pass gives the old key
               // AddressDetails.HomeAddress.Street and the new path
               // AddressDetails.Address[0].Street.
               String currentKey = element.getPathKey().replace(".Address.", addressPrefix);
               // work out key after array position
               String postArrayName = element.getPathKey().substring(element.getParentPathKey().length());
               String newPath = element.getParentPathKey() + "[" + currentIndex + "]" + postArrayName;
               // Mappings are recorded for every address type, including types with no stored
               // data; those use the index that the next found address will take.
               replaceMap.put(currentKey, newPath);
               fieldMap.put(currentKey, element);
               indexMap.put(currentKey, currentIndex);
               // move any value stored under the old key to the new array path
               String currentValue = profileStore.getData(currentKey);
               if (currentValue != null) {
                  addressDataIsFound = true;
                  changes = true;
                  profileStore.deleteData(currentKey);
                  profileStore.setData(newPath, currentValue);
                  // Count ends as one more than the last index used, which equals the number of
                  // address types that had any data.
                  profileStore.setData("AddressDetails.Count", String.valueOf(currentIndex + 1));
               }
            }
            // The index advances only past an address type that had data, so moved addresses fill
            // slots 0, 1, 2 without gaps. If only the postal and work addresses exist, they become
            // 0 and 1, and All becomes "0,1".
            if (addressDataIsFound) {
               if (addressIndexesToKeep == null) {
                  addressIndexesToKeep = "" + currentIndex;
               } else {
                  addressIndexesToKeep += ",";
                  addressIndexesToKeep += currentIndex;
               }
               currentIndex++;
            }
         }

         // The store is saved only when at least one value moved; otherwise All is not written.
         if (changes) {
            // SAVE ALL OUR INDEXES
            profileStore.setData("AddressDetails.All", addressIndexesToKeep);
            profileStore.store();
         }

         // True is returned whenever the array element exists, even if nothing moved, so the
         // caller still marks the migration done.
         return true;
      } else {
         return false;
      }
   }
}

package com.valrorio.appviewer.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class Facility {

    private static final MeridianLogger LOG = MeridianLogger.forTag("Facility");

    public static enum Type {
        /**
         * For Placemarks with a Type value of AED
         */
        AED,
        /**
         * For Placemarks with a Type value of AMUSEMENT_PARK
         */
        AMUSEMENT_PARK,
        /**
         * For Placemarks with a Type value of ASSET
         */
        ASSET("asset_beacon"),
        /**
         * For Placemarks with a Type value of ATM
         */
        ATM,
        /**
         * For Placemarks with a Type value of ATTRACTION
         */
        ATTRACTION,
        /**
         * For Placemarks with a Type value of BAGGAGE
         */
        BAGGAGE("generic"),
        /**
         * For Placemarks with a Type value of BAGGAGE_CARTS
         */
        BAGGAGE_CARTS("generic"),
        /**
         * For Placemarks with a Type value of BANK
         */
        BANK("generic"),
        /**
         * For Placemarks with a Type value of BAR
         */
        BAR,
        /**
         * For Placemarks with a Type value of BUS
         */
        BUS,
        /**
         * For Placemarks with a Type value of CAFE
         */
        CAFE("restaurant"),
        /**
         * For Placemarks with a Type value of CAFETERIA
         */
        CAFETERIA("restaurant"),
        /**
         * For Placemarks with a Type value of CASHIER
         */
        CASHIER("generic"),
        /**
         * For Placemarks with a Type value of CHANGING_ROOM
         */
        CHANGING_ROOM,
        /**
         * For Placemarks with a Type value of CHANGING_STATION
         */
        CHANGING_STATION,
        /**
         * For Placemarks with a Type value of CHARGING_STATION
         */
        CHARGING_STATION("generic"),
        /**
         * For Placemarks with a Type value of CLINIC
         */
        CLINIC,
        /**
         * For Placemarks with a Type value of CLUB
         */
        CLUB("generic"),
        /**
         * For Placemarks with a Type value of COAT_CHECK
         */
        COAT_CHECK,
        /**
         * For Placemarks with a Type value of CONFERENCE_ROOM
         */
        CONFERENCE_ROOM,
        /**
         * For Placemarks with a Type value of CURRENCY_EXCHANGE
         */
        CURRENCY_EXCHANGE("generic"),
        /**
         * For Placemarks with a Type value of CUSTOMER_SERVICE
         */
        CUSTOMER_SERVICE("generic"),
        /**
         * For Placemarks with a Type value of ELEVATOR
         */
        ELEVATOR,
        /**
         * For Placemarks with a Type value of EMERGENCY_DEPT
         */
        EMERGENCY_DEPT,
        /**
         * For Placemarks with a Type value of EMERGENCY_EXIT
         */
        EMERGENCY_EXIT,
        /**
         * For Placemarks with a Type value of ESCALATOR
         */
        ESCALATOR,
        /**
         * For Placemarks with a Type value of EXIT
         */
        EXIT,
        /**
         * For Placemarks with a Type value of EXHIBIT
         */
        EXHIBIT("generic"),
        /**
         * For Placemarks with a Type value of FIRST_AID
         */
        FIRST_AID,
        /**
         * For Placemarks with a Type value of FITNESS_CENTER
         */
        FITNESS_CENTER,
        /**
         * For Placemarks with a Type value of FOUNTAIN
         */
        FOUNTAIN,
        /**
         * For Placemarks with a Type value of GALLERY
         */
        GALLERY,
        /**
         * For Placemarks with a Type value of GAMING
         */
        GAMING,
        /**
         * For Placemarks with a Type value of GARDEN
         */
        GARDEN,
        /**
         * For Placemarks with a Type value of GATE
         */
        GATE,
        /**
         * For Placemarks with a Type value of GENERIC
         */
        GENERIC,
        /**
         * For Placemarks with a Type value of GLOBAL_ENTRY_OFFICE
         */
        GLOBAL_ENTRY_OFFICE("generic"),
        /**
         * For Placemarks with a Type value of HANDICAP
         */
        HANDICAP,
        /**
         * For Placemarks with a Type value of INFORMATION
         */
        INFORMATION,
        /**
         * For Placemarks with a Type value of KIOSK
         */
        KIOSK("generic"),
        /**
         * For Placemarks with a Type value of LAB
         */
        LAB("lab"),
        /**
         * For Placemarks with a Type value of LABEL_BUILDING
         */
        LABEL_BUILDING("generic"),
        /**
         * For Placemarks with a Type value of LABEL_CAMPUS
         */
        LABEL_CAMPUS("generic"),
        /**
         * For Placemarks with a Type value of LABEL_DEPARTMENT
         */
        LABEL_DEPARTMENT("generic"),
        /**
         * For Placemarks with a Type value of LAPTOP_LOUNGE
         */
        LAPTOP_LOUNGE,
        /**
         * For Placemarks with a Type value of LOST_FOUND
         */
        LOST_FOUND("generic"),
        /**
         * For Placemarks with a Type value of LOUNGE
         */
        LOUNGE,
        /**
         * For Placemarks with a Type value of MAILBOX
         */
        MAILBOX("generic"),
        /**
         * For Placemarks with a Type value of MUSEUM
         */
        MUSEUM,
        /**
         * For Placemarks with a Type value of NURSING_STATION
         */
        NURSING_STATION,
        /**
         * For Placemarks with a Type value of OPERATING_ROOM
         */
        OPERATING_ROOM,
        /**
         * For Placemarks with a Type value of OUTDOOR_AREA
         */
        OUTDOOR_AREA("generic"),
        /**
         * For Placemarks with a Type value of PAGING_PHONE
         */
        PAGING_PHONE("phone"),
        /**
         * For Placemarks with a Type value of PARKING
         */
        PARKING,
        /**
         * For Placemarks with a Type value of PET_RELIEF
         */
        PET_RELIEF("generic"),
        /**
         * For Placemarks with a Type value of PHARMACY
         */
        PHARMACY,
        /**
         * For Placemarks with a Type value of PHONE
         */
        PHONE("paging_phone"),
        /**
         * For Placemarks with a Type value of PLAY_AREA
         */
        PLAY_AREA,
        /**
         * For Placemarks with a Type value of PRINTER
         */
        PRINTER,
        /**
         * For Placemarks with a Type value of REGISTRATION
         */
        REGISTRATION("generic"),
        /**
         * For Placemarks with a Type value of RENTAL_CARS
         */
        RENTAL_CARS("generic"),
        /**
         * For Placemarks with a Type value of RESTAURANT
         */
        RESTAURANT,
        /**
         * For Placemarks with a Type value of RESTROOM
         */
        RESTROOM,
        /**
         * For Placemarks with a Type value of RESTROOM_ADA
         */
        RESTROOM_ADA("restroom"),
        /**
         * For Placemarks with a Type value of RESTROOM_FAMILY
         */
        RESTROOM_FAMILY,
        /**
         * For Placemarks with a Type value of RESTROOM_MEN
         */
        RESTROOM_MEN,
        /**
         * For Placemarks with a Type value of RESTROOM_MEN_ADA
         */
        RESTROOM_MEN_ADA("restroom_men"),
        /**
         * For Placemarks with a Type value of RESTROOM_WOMEN
         */
        RESTROOM_WOMEN,
        /**
         * For Placemarks with a Type value of RESTROOM_WOMEN_ADA
         */
        RESTROOM_WOMEN_ADA("restroom_women"),
        /**
         * For Placemarks with a Type value of REWARDS
         */
        REWARDS("generic"),
        /**
         * For Placemarks with a Type value of SECURITY
         */
        SECURITY("security_checkpoint"),
        /**
         * For Placemarks with a Type value of SECURITY_CHECKPOINT
         */
        SECURITY_CHECKPOINT,
        /**
         * For Placemarks with a Type value of SHOE_SHINE
         */
        SHOE_SHINE("generic"),
        /**
         * For Placemarks with a Type value of SHOP
         */
        SHOP,
        /**
         * For Placemarks with a Type value of SPA
         */
        SPA,
        /**
         * For Placemarks with a Type value of STADIUM
         */
        STADIUM,
        /**
         * For Placemarks with a Type value of STAIRS
         */
        STAIRS,
        /**
         * For Placemarks with a Type value of SWIMMING_POOL
         */
        SWIMMING_POOL,
        /**
         * For Placemarks with a Type value of TAXI
         */
        TAXI,
        /**
         * For Placemarks with a Type value of THEATER
         */
        THEATER,
        /**
         * For Placemarks with a Type value of TICKETING
         */
        TICKETING,
        /**
         * For Placemarks with a Type value of TOURS
         */
        TOURS("generic"),
        /**
         * For Placemarks with a Type value of TRAIN
         */
        TRAIN,
        /**
         * For Placemarks with a Type value of TRAINING
         */
        TRAINING,
        /**
         * For Placemarks with a Type value of VALET
         */
        VALET("generic"),
        /**
         * For Placemarks with a Type value of VENDING_MACHINES
         */
        VENDING_MACHINES("vending_machine"),
        /**
         * For Placemarks with a Type value of WATER_FOUNTAIN
         */
        WATER_FOUNTAIN,
        /**
         * For Placemarks with a Type value of WEDDING
         */
        WEDDING;

        /**
         * Explicit icon override, null for constants declared without one; getIcon and getStringId
         * then fall back to the lowercase constant name.
         */
        private String icon;
        Type() {}
        Type(String icon) {
            this.icon = icon;
        }
        public String getIcon() {
            // Builds a drawable resource name: RESTROOM_ADA gives "wl_icon_restroom" from its
            // override, while RESTROOM gives "wl_icon_restroom" from its own name. Constants with
            // an override therefore share the artwork of the type named in it.
            return "wl_icon_"+(!Strings.isNullOrEmpty(icon) ? icon : this.toString().toLowerCase());
        }
        public int getStringId(Context context) {
            if (context == null)
                return 0;
            // Same base name as getIcon but with an "ic_" prefix, so a string resource must exist
            // under that name; CAFE looks up "ic_restaurant". Returns 0 both for a null context
            // and for a missing resource, and only the latter is logged.
            String stringName = "ic_"+(!Strings.isNullOrEmpty(icon) ? icon : this.toString().toLowerCase());
            int id = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
            if (id == 0)
                LOG.e("String not found: %s", stringName);
            return id;
        }
        public int getResId(Context context) {
            // Returns 0 when no drawable named getIcon() exists in the app package. Unlike
            // getStringId, a null context is not checked here.
            return context.getResources().getIdentifier(getIcon(), "drawable", context.getPackageName());
        }
        public Drawable getIconDrawable(Context context) {
            int id = getResId(context);
            // Null when the drawable is missing, so callers must handle a type with no icon.
            return id != 0 ? context.getResources().getDrawable(id) : null;
        }
        /**
         * Maps a server type string to a constant case-insensitively. Any unknown name, and a null
         * argument (the NullPointerException from toUpperCase is caught as well), yields GENERIC
         * rather than an exception.
         */
        public static Type fromString(String type) {
            Type result;
            try {
                result = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
            } catch (Exception e) {
                result = Type.GENERIC;
            }
            return result;
        }
    }

    /**
     * Copies category, type and name from the placemark; nothing is read from JSON.
     */
    public static Facility fromPlacemark(WhitelabelPlacemark wlPlacemark) {
        Facility facility = new Facility();
        facility.setCategory(wlPlacemark.getTypeCategory());
        facility.setType(wlPlacemark.getFacilityType());
        facility.setName(wlPlacemark.getTypeName());
        return facility;
    }

    /**
     * Each key is optional and an absent key leaves its field null. An unrecognised "type" becomes
     * GENERIC through fromString, and never an error.
     */
    public static Facility fromJSON(JSONObject jsonObject) throws JSONException {
        Facility facility = new Facility();
        if (jsonObject.has("category"))
            facility.setCategory(jsonObject.getString("category"));
        if (jsonObject.has("type"))
            facility.setType(Type.fromString(jsonObject.getString("type")));
        if (jsonObject.has("name"))
            facility.setName(jsonObject.getString("name"));

        return facility;
    }

    private String category;
    private Type type;
    private String name;

    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public Type getType() {
        return type;
    }
    public void setType(Type type) {
        this.type = type;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}

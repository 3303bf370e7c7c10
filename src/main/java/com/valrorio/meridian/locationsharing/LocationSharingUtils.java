package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groupings of friends by where they are.
 */
public class LocationSharingUtils {

    public static final String NO_LOCATION = "no_location";

    /** Friends by the id of the location they share from; the others under "no_location". */
    public static Map<String, List<Friend>> sortFriendsByBuilding(List<Friend> friends) {
        // LinkedHashMap keeps the groups in the order their first friend appears in the list.
        Map<String, List<Friend>> byBuilding = new LinkedHashMap<>();
        for (Friend friend : friends) {
            // The group id is the parent of the friend's map key. Friends who are not sharing, or
            // who have no location, fall under NO_LOCATION.
            String key = friend.isSharing() && friend.getLocation() != null ? friend.getLocation().getMapKey().getParent().getId() : NO_LOCATION;
            if (!byBuilding.containsKey(key)) byBuilding.put(key, new ArrayList<Friend>());
            byBuilding.get(key).add(friend);
        }
        return byBuilding;
    }

    /** The friends who share their location, by the map they are on. */
    public static Map<EditorKey, List<Friend>> friendsByMap(List<Friend> friends) {
        Map<EditorKey, List<Friend>> byMap = new LinkedHashMap<>();
        for (Friend friend : friends) {
            // Friends who are not sharing, or who have no location, are left out rather than
            // grouped.
            if (friend.isSharing() && friend.getLocation() != null) {
                EditorKey mapKey = friend.getLocation().getMapKey();
                if (!byMap.containsKey(mapKey)) byMap.put(mapKey, new ArrayList<Friend>());
                byMap.get(mapKey).add(friend);
            }
        }
        return byMap;
    }
}

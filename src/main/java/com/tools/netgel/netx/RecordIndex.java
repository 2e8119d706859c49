/*
 * Indexes connection profiles three ways: by MAC, by a numeric id derived from the first IP
 * address, and by IP group, where each MAC sharing a first IP address gets a small per-group
 * number. add and remove keep the three maps in step. The group number feeds ipWithSuffixToLong,
 * so records sharing an address still get distinct ids, unless the status flag makes them share
 * the plain ipToLong id. All maps are TreeMaps, so keys must be non-null and getAll iterates in id
 * order.
 */
package com.tools.netgel.netx;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class RecordIndex {

    /**
     * Maps a first IP address to a map of MAC to group number; a group is dropped once its last
     * MAC is removed.
     */
    private Map<String, Map<String, Integer>> indexByGroup = new TreeMap<>();
    private Map<Long, ConnectionProfile> byId = new TreeMap<>();
    private Map<String, ConnectionProfile> byMac = new TreeMap<>();

    RecordIndex() {
    }

    Boolean containsIp(Long id) {

        return byId.containsKey(id);
    }

    Boolean containsMac(String mac) {

        return byMac.containsKey(mac);
    }

    public void clear() {

        indexByGroup.clear();
        byId.clear();
        byMac.clear();
    }

    public void add(ConnectionProfile newRecord) {

        // A record with an existing MAC replaces the earlier one in this map.
        byMac.put(newRecord.getMac(), newRecord);

        // If group entry does not exist, create and add to groups map
        if (!(indexByGroup.containsKey(newRecord.getIpAddresses().get(0)))) {
            Map<String, Integer> group = new TreeMap<>();
            group.put(newRecord.getMac(), 0);
            indexByGroup.put(newRecord.getIpAddresses().get(0), group);
        } else {
            Map<String, Integer> group = indexByGroup.get(newRecord.getIpAddresses().get(0));
            // A MAC already in the group keeps its number, so adding the same record again does
            // not move its id.
            if (!(group.containsKey(newRecord.getMac()))) {
                // The lowest index no record of the group holds, as removals leave gaps
                int suffix = 0;
                // Example: a group holding 0 and 2 after a removal gives the new MAC 1; a group
                // holding 0 and 1 gives 2.
                while (group.containsValue(suffix)) {
                    suffix++;
                }
                group.put(newRecord.getMac(), suffix);
            }
        }

        // Flagged records share one id per address; the others get their group index as suffix
        if (newRecord.getStatus().getSecond()) {
            // Only the first flagged record for an address gets this id; later ones with the same
            // address leave byId unchanged, though they still enter byMac and the group.
            if (!(byId.containsKey(NetworkScanner.ipToLong(newRecord.getIpAddresses().get(0))))) {

                byId.put(NetworkScanner.ipToLong(newRecord.getIpAddresses().get(0)), newRecord);
            }
        } else {
            int suffix = indexByGroup.get(newRecord.getIpAddresses().get(0)).get(newRecord.getMac());

            byId.put(NetworkScanner.ipWithSuffixToLong(newRecord.getIpAddresses().get(0), suffix), newRecord);
        }
    }

    public ConnectionProfile getByIp(Long id) {

        return byId.get(id);
    }

    public ConnectionProfile getByMac(String mac) {

        return byMac.get(mac);
    }

    /**
     * Returns the values view of byId, so records come out in ascending id order.
     */
    Collection<ConnectionProfile> getAll() {

        return byId.values();
    }

    /**
     * Reads the group number before the MAC leaves its group, because the non-flagged id is
     * rebuilt from that number.
     */
    void remove(ConnectionProfile currentRecord) {

        // Remove entry from indexed id map
        if (currentRecord.getStatus().getSecond()) {
            byId.remove(NetworkScanner.ipToLong(currentRecord.getIpAddresses().get(0)));
        } else {
            if (indexByGroup.containsKey(currentRecord.getIpAddresses().get(0))) {

                int suffix = indexByGroup.get(currentRecord.getIpAddresses().get(0)).get(currentRecord.getMac());

                byId.remove(NetworkScanner.ipWithSuffixToLong(currentRecord.getIpAddresses().get(0), suffix));
            }
        }

        // If group has entries - delete record from group map,
        // if group has no more entries - delete from groups list
        if (indexByGroup.containsKey(currentRecord.getIpAddresses().get(0))) {
            Map<String, Integer> groupItems =
                    indexByGroup.get(currentRecord.getIpAddresses().get(0));
            if (groupItems.containsKey(currentRecord.getMac())) {
                groupItems.remove(currentRecord.getMac());
                if (groupItems.size() == 0) {
                    indexByGroup.remove(currentRecord.getIpAddresses().get(0));
                }
            }
        }

        byMac.remove(currentRecord.getMac());
    }
}

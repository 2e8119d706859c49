package com.tools.netgel.netx;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class RecordIndex {

    private Map<String, Map<String, Integer>> indexByGroup = new TreeMap<>();
    private Map<Long, ConnectionProfile> byId = new TreeMap<>();
    private Map<String, ConnectionProfile> byName = new TreeMap<>();

    RecordIndex() {
    }

    Boolean containsId(Long id) {

        return byId.containsKey(id);
    }

    Boolean containsName(String name) {

        return byName.containsKey(name);
    }

    public void clear() {

        indexByGroup.clear();
        byId.clear();
        byName.clear();
    }

    public void addRecord(ConnectionProfile newRecord) {

        byName.put(newRecord.getName(), newRecord);

        // If group entry does not exist, create and add to groups map
        if (!(indexByGroup.containsKey(newRecord.getAddresses().get(0)))) {
            Map<String, Integer> group = new TreeMap<>();
            group.put(newRecord.getName(), 0);
            indexByGroup.put(newRecord.getAddresses().get(0), group);
        } else {
            Map<String, Integer> group = indexByGroup.get(newRecord.getAddresses().get(0));
            if (!(group.containsKey(newRecord.getName()))) {
                group.put(newRecord.getName(), group.size());
            }
        }

        // Flagged records share one id per address; the others get their group index as suffix
        if (newRecord.getFlags().getSecond()) {
            if (!(byId.containsKey(NetworkScanner.ipToLong(newRecord.getAddresses().get(0))))) {

                byId.put(NetworkScanner.ipToLong(newRecord.getAddresses().get(0)), newRecord);
            }
        } else {
            int suffix = indexByGroup.get(newRecord.getAddresses().get(0)).get(newRecord.getName());

            byId.put(NetworkScanner.ipWithSuffixToLong(newRecord.getAddresses().get(0), suffix), newRecord);
        }
    }

    public ConnectionProfile getById(Long id) {

        return byId.get(id);
    }

    public ConnectionProfile getByName(String name) {

        return byName.get(name);
    }

    Collection<ConnectionProfile> getRecords() {

        return byId.values();
    }

    void removeRecord(ConnectionProfile currentRecord) {

        // Remove entry from indexed id map
        if (currentRecord.getFlags().getSecond()) {
            byId.remove(NetworkScanner.ipToLong(currentRecord.getAddresses().get(0)));
        } else {
            if (indexByGroup.containsKey(currentRecord.getAddresses().get(0))) {

                int suffix = indexByGroup.get(currentRecord.getAddresses().get(0)).get(currentRecord.getName());

                byId.remove(NetworkScanner.ipWithSuffixToLong(currentRecord.getAddresses().get(0), suffix));
            }
        }

        // If group has entries - delete record from group map,
        // if group has no more entries - delete from groups list
        if (indexByGroup.containsKey(currentRecord.getAddresses().get(0))) {
            Map<String, Integer> groupItems =
                    indexByGroup.get(currentRecord.getAddresses().get(0));
            if (groupItems.containsKey(currentRecord.getName())) {
                groupItems.remove(currentRecord.getName());
                if (groupItems.size() == 0) {
                    indexByGroup.remove(currentRecord.getAddresses().get(0));
                }
            }
        }

        byName.remove(currentRecord.getName());
    }
}

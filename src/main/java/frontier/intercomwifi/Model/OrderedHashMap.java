/*
 * Indexes a LinkedHashMap by position through its own key list, so getKey and getValue follow the
 * order that put, swap and rename give that list, while the map holds the values. Only the list is
 * reordered: after swap(0, 1) on keys a and b, getKey(0) returns b, but keySet() still yields a,
 * b.
 */
package frontier.intercomwifi.Model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

// Keeps its own key order in a list, rebuilt from keySet() whenever it gets out of sync with the map
public class OrderedHashMap<K, V> extends LinkedHashMap<K, V> {
    public LinkedList<K> list;

    public OrderedHashMap() {
        list = new LinkedList<>();
    }

    public OrderedHashMap(LinkedHashMap<K, V> hashMap) {
        super(hashMap);
        list = new LinkedList<>(hashMap.keySet());
    }

    @Override
    public V remove(Object key) {
        // Removing an absent key changes neither the list nor the map.
        list.remove(key);
        return super.remove(key);
    }

    @Override
    public V put(K key, V value) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        // A key already present keeps its list position and only takes the new value.
        if (!containsKey(key)) list.add(key);

        return super.put(key, value);
    }

    /**
     * This is an overload that is reached only when the argument's static type is OrderedHashMap.
     * New keys follow the other map's list order, and existing keys keep their place.
     */
    public void putAll(OrderedHashMap<K, V> map) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        for (K key : map.list) if (!containsKey(key)) list.add(key);

        super.putAll(map);
    }

    public K getKey(int index) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        if (index >=0 && index < list.size()) {
            return list.get(index);
        }
        // Out-of-range indexes, including any index on an empty map, return null.
        return null;
    }

    public V getValue(int index) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        if (index >=0 && index < list.size()) {
            return super.get(list.get(index));
        }
        return null;
    }

    public boolean rename(K from, K to) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        if (list.contains(from) && !list.contains(to)) {
            // The new key takes the old key's list position, although the map's own iteration puts
            // it last.
            int index = list.indexOf(from);
            list.remove(from);
            list.add(index, to);
            super.put(to, super.remove(from));
            return true;
        }
        return false;
    }

    public boolean swap(int i, int j) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        if (i >= 0 && i < list.size() && j >= 0 && j < list.size()) {
            Collections.swap(list, i, j);
            return true;
        }
        return false;
    }
}

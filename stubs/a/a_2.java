/*
 * Stand-in for the shrunk generic map class `a.a_2` that parcel.ParcelStream uses as its method and
 * class caches: a plain map, handed on to java.util's HashMap.
 */
package a;

import java.util.HashMap;

public class a_2<K, V> extends HashMap<K, V> {
}

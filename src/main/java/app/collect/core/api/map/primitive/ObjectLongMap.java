/*
 * Read access to a map from object keys to primitive long values.
 */
package app.collect.core.api.map.primitive;

public interface ObjectLongMap<K> {
  int size();

  boolean containsKey(Object key);

  long get(Object key);
}

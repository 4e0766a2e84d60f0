/*
 * Maps object keys, including null, to primitive long values using open addressing over parallel
 * key and value arrays whose length stays a power of two. Every lookup and update first calls
 * findSlot, which probes from the slot hashSlot picks; put, remove, getOrDefault and containsKey
 * then act on the slot it returns. A null key is stored as one sentinel and a deleted entry leaves
 * another, and putAt grows the arrays once live plus removed slots pass half their length.
 * Rehashing reinserts live entries through put into fresh arrays, which also drops removed slots.
 */
package app.collect.longmap;

import app.collect.core.api.map.primitive.ObjectLongMap;
import app.collect.core.api.map.primitive.ObjectLongMapBase;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ObjectLongHashMap<K> implements ObjectLongMapBase<K>, Externalizable
{

  /**
   * Stands for a null key, because a null array slot means empty; code tells it apart by identity,
   * so any call to its equals or hashCode throws.
   */
  private static final Object NULL_KEY = new Object() {
    @Override
    public boolean equals(Object obj)
    {
      throw new RuntimeException("Possible corruption through unsynchronized concurrent modification.");
    }

    @Override
    public int hashCode()
    {
      throw new RuntimeException("Possible corruption through unsynchronized concurrent modification.");
    }

    @Override
    public String toString()
    {
      return "ObjectLongHashMap.NULL_KEY";
    }
  };
  /**
   * Marks a deleted slot so later probes keep walking past it instead of stopping as they would at
   * an empty slot.
   */
  private static final Object REMOVED_KEY = new Object() {
    @Override
    public boolean equals(Object obj)
    {
      throw new RuntimeException("Possible corruption through unsynchronized concurrent modification.");
    }

    @Override
    public int hashCode()
    {
      throw new RuntimeException("Possible corruption through unsynchronized concurrent modification.");
    }

    @Override
    public String toString()
    {
      return "ObjectLongHashMap.REMOVED_KEY";
    }
  };

  private Object[] keys;
  private long[] values;
  /**
   * Live entries only; removedCount separately counts slots holding REMOVED_KEY.
   */
  private int count;
  private int removedCount;

  public ObjectLongHashMap()
  {
    allocate(16);
  }

  /**
   * Finds the next power of two that is larger than x.
   *
   * Note: should return 1 for x == 0.
   */
  private int nextPowerOfTwo(final int x) 
  {
    // Gives the smallest power of two not below x: 16 gives highestOneBit(15) << 1 = 16, and 17
    // gives 32.
    return (x > 1) ? Integer.highestOneBit(x - 1) << 1 : 1;
  }

  /**
   * Rounds a float up to the next int.
   */
  private int ceilToInt(float v)
  {
    // Casting truncates, so one is added only if a fraction remains: 2.3 becomes 3 and 4.0 stays
    // 4.
    int possibleResult = (int) v;
    if (v - possibleResult > 0.0f)
      possibleResult++;
    return possibleResult;
  }

  /**
   * Removes the key at a given position if that position holds the given key.
   */
  private void removeAt(K key, int position) 
  {
    // findSlot may return a free slot when the key is absent, so the key is checked here and
    // nothing changes in that case.
    if (isOccupied(keys[position]) && 
        keysEqual(unmaskKey(keys[position]), key)) 
    {
      keys[position] = REMOVED_KEY;
      values[position] = 0L;
      count--;
      removedCount++;
    }
  }

  /**
   * Forcefully puts a given key at a given position.
   * If occupying fields were already occupied they will be replaced!
   */
  private void putAt(K key, long value, int position) 
  {
    // Reusing a removed slot turns a removed slot into a live one, so removedCount drops as count
    // rises.
    if (keys[position] == REMOVED_KEY)
      removedCount--;
    keys[position] = maskKey(key);
    values[position] = value;
    // Removed slots count toward the limit because probes must walk through them too: with 16
    // slots the threshold is 8, so a ninth used slot triggers grow.
    if (++count + removedCount > threshold())
      grow();
  }

  private void grow()
  {
    final int before = threshold();
    // Double the new capacity when removed slots exist and the map
    // holds more than three quarters of the threshold.
    final int after = Math.max(
        before, nextPowerOfTwo((count + 1) << 1));

    if (removedCount > 0 && (before >> 1) + (before >> 2) < count)
      rehash(after << 1);
    else 
      rehash(after);
  }

  private void rehash(final int newCapacity)
  {
    final int currentLength = keys.length;
    final Object[] prevKeys = keys;
    final long[] prevValues = values;
    allocate(newCapacity);
    // Counters are zeroed because put below increments count again for each reinserted entry.
    this.count = 0;
    this.removedCount = 0;

    for (int i = 0; i < currentLength; i++) {
        if (isOccupied(prevKeys[i]))
            put(unmaskKey(prevKeys[i]), prevValues[i]);
    }
  }

  /**
   * Null-safe equality with an identity shortcut before calling equals.
   */
  private static boolean keysEqual(final Object a, final Object b)
  {
    if (a == null) 
    {
      if (b == null)
        return true;
    } else if (b == a || a.equals(b))
      return true;
    return false;
  }

  private static boolean isRemovedKey(final Object key)
  {
    return key == REMOVED_KEY;
  }

  private static <K> boolean isOccupied(final K key)
  {
    return key != null && !isRemovedKey(key);
  }

  @SuppressWarnings("unchecked")
  private K unmaskKey(Object k)
  {   
    return (k == NULL_KEY)? null : (K) k;
  }

  private static Object maskKey(Object k)
  {
    return (k == null) ? NULL_KEY : k;
  }

  private int threshold()
  {
    int lengh = keys.length;
    // Half the array length, with length - 1 as the cap for a one-slot array (which gives 0).
    return Math.min(lengh - 1, lengh >> 1);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;

    // Accepts any ObjectLongMap, comparing size and then each key's presence and value.
    if (!(obj instanceof ObjectLongMap))
      return false;

    ObjectLongMap other = (ObjectLongMap) obj;
    if (size() != other.size())
      return false;

    for (int i = 0; i < keys.length; i++) 
    {
      if (isOccupied(keys[i]))
      {
        if (!other.containsKey(unmaskKey(keys[i])))
          return false;

        if (values[i] != other.get(unmaskKey(keys[i])))
          return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    int result = 0;

    for (int i = 0; i < keys.length; i++) {
      if (isOccupied(keys[i]))
      {
        // Summing makes the result independent of slot order; a null key adds 0 rather than
        // calling the sentinel's throwing hashCode, and the long is folded into an int.
        result += ((unmaskKey(keys[i]) == null) ? 0 : keys[i].hashCode())
            ^ (int) (values[i] ^ (values[i] >>> 32));
      }
    }
    return result;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("{");

    boolean first = true;
    // Entries come out in slot order, not insertion order.
    for (int i = 0; i < keys.length; i++) {
      final Object key = keys[i];
      if (isOccupied(key))
      {
        if (!first) sb.append(", ");
        sb.append(unmaskKey(key)).append("=").append(values[i]);
        first = false;
      }
    }
    sb.append("}");
    return sb.toString();
  }

  @Override
  public int size()
  {
    return count;
  }

  @Override
  public void appendTo(Appendable appendable, String start, String joiner, String ending)
  {
    try
    {
      appendable.append(start);
      boolean first = true;

      // Only the values are written, not the keys.
      for (int i = 0; i < keys.length; i++) {
        Object key = keys[i];
        if (isOccupied(key))
        {
          if (!first) {
            appendable.append(joiner);
          }
          appendable.append(String.valueOf(values[i]));
          first = false;
        }
      }
      appendable.append(ending);
    } 
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  public void put(K key, long value)
  {
    int position = findSlot(key);
    // The key is compared because findSlot returns a free slot when the key is absent.
    if (isOccupied(keys[position]) && 
        keysEqual(unmaskKey(keys[position]), key)) 
    {
      values[position] = value;
    }
    else 
    {
      putAt(key, value, position);
    }
  }

  public void remove(K key)
  {
    int position = findSlot(key);
    removeAt(key, position);
  }

  public void removeObject(Object key) {
    remove((K)key);
  }

  @Override
  public long get(final Object key)
  {
    int position = findSlot(key);
    // The value is returned when the probed slot is live; a free slot throws
    // IllegalStateException.
    if (isOccupied(keys[position]))
      return values[position];

    throw new IllegalStateException("Key " + key + " not present.");
  }

  public long getOrDefault(final Object key, long defaultVal)
  {
    final int position = findSlot(key);
    if (isOccupied(keys[position]) && 
        keysEqual(unmaskKey(keys[position]), key))
      return values[position];
    else 
      return defaultVal;
  }

  @Override
  public boolean containsKey(Object key) 
  {
    int position = findSlot(key);
    return (isOccupied(keys[position]) && 
        keysEqual(unmaskKey(keys[position]), key));
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException 
  {
    // Writes the size, then a key and long pair per live entry; readExternal reads in the same
    // order.
    out.writeInt(size());
    for (int i = 0; i < keys.length; i++) 
    {
      if (isOccupied(keys[i]))
      {
        out.writeObject(unmaskKey(keys[i]));
        out.writeLong(values[i]);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void readExternal(ObjectInput in) 
      throws IOException, ClassNotFoundException 
  {
    int size = in.readInt();
    // Sizes the arrays for twice the entry count, so 5 entries give nextPowerOfTwo(10) = 16.
    int arraySize = nextPowerOfTwo(ceilToInt((size << 1)));
    allocate(arraySize);
    for (int i = 0; i < size; i++) 
    {
      put((K)in.readObject(), in.readLong());
    }
  }

  /**
   * Probes with steps growing by 17; returns the slot holding the element,
   * else the first removed slot seen, else the empty slot reached.
   */
  int findSlot(final Object element)
  {
    int slot = hashSlot(element);
    int free = -1;
    // Removed slots are checked before keysEqual, since comparing against REMOVED_KEY would call
    // its throwing equals.
    if (isRemovedKey(keys[slot]))
    {
      free = slot;
    }
    else if (keys[slot] == null || 
        keysEqual(unmaskKey(keys[slot]), element))
    {
      return slot;
    }

    for (int offset = 17;;) 
    {
      // Steps are 17, 34, 51 and so on: in 16 slots, starting at 3 the probe visits 4, 6, then 9.
      slot += offset;
      offset += 0x11;
      slot = slot & (keys.length - 1);

      if (isRemovedKey(keys[slot]))
      {
        if (free == -1) free = slot;
      }
      else if (keysEqual(unmaskKey(keys[slot]), element))
      {
        return slot;
      } 
      else if (keys[slot] == null) 
      {
        // Reusing the first removed slot seen keeps chains short for insertions.
        return free == -1 ? slot : free;
      }
    }
  }

  int hashSlot(Object k)
  {
    int h = (k == null) ? 0 : k.hashCode();
    // Mixes high bits into the low ones before masking, because a power-of-two mask keeps only the
    // low bits.
    h ^= (h >>> 20) ^ (h >>> 12);
    h = h ^ (h >>> 7) ^ (h >>> 4);
    return h & (keys.length - 1);
  }

  /**
   * Allocate internal buffers for a given size. 
   */
  protected void allocate(final int fixedSize) 
  {
    // Counters are left unchanged here; rehash resets them after allocating.
    keys = new Object[fixedSize];
    values = new long[fixedSize];
  }

}

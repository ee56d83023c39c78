package com.dalnemex.tinyterm;

/**
 * Gives the group key of an item, used to group loaded items by that key.
 */
public interface GroupFunc<K, T>
{
    K func(T item);
}

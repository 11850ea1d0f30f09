/*
 * Marker interface so row holders of different shapes can be stored in and read back from a view
 * tag under one type.
 */
package com.pelnono.list.vh;

public interface ViewHolder
{
}

/*
 * Holds one PLY header element and its properties, chained as a list.
 */
package com.galvinia.ldraw;

final class PlyElement
{
    PlyElement next;
    String name;
    int count;
    PlyProperty firstProperty;
}

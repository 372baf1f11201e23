/*
 * Holds one PLY property: name, kind and type codes, chained.
 */
package com.galvinia.ldraw;

final class PlyProperty
{
    PlyProperty next;
    String name;
    int kind;
    int valueType;
    int countType;
}

/*
 * Final class with an empty body: it declares no fields or methods.
 */
package com.galvinia.buf3d;

public final class Buf3DHolder
{
}

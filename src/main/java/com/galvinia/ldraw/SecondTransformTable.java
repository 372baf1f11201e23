package com.galvinia.ldraw;

/**
 * One of the six part transform tables LDrawModelParser reads, alternating a part file name and its
 * 4x4 float transform as ModelTransformTable does. It holds no entries: parts without an entry get
 * the base rotation only, and Transformation elements add entries at run time.
 */
public final class SecondTransformTable {

  static final Object[] modelTransforms = new Object[] {
      };
}

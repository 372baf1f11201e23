package com.galvinia.archive;

import com.galvinia.util.seekbar.RangeChangeListener;
import com.galvinia.util.seekbar.RangeSeekBar;

/**
 * Passes the renderer's current part bounds back unchanged, with the newly selected sub-range,
 * then redraws.
 */
class RangeSeekListener
  implements RangeChangeListener<Integer>
{
  final ModelViewFragment owner;
  
  RangeSeekListener(ModelViewFragment paramModelViewFragment)
  {
    this.owner = paramModelViewFragment;
  }
  
  @Override
  public void onRangeChanged(RangeSeekBar paramRangeSeekBar, Integer paramInteger1, Integer paramInteger2)
  {
    int i = this.owner.renderer.fileIndex;
    int j = this.owner.renderer.partIndex;
    this.owner.renderer.showFile(i, j, paramInteger1.intValue(), paramInteger2.intValue());
    this.owner.refreshParts();
    this.owner.renderer.requestRender();
  }
}

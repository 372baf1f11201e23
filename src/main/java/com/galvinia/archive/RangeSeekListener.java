/*
 * When the range bar moves, redraws the renderer's current file and part index with the new min
 * and max, refreshes the parts view, then asks for a new frame.
 */
package com.galvinia.archive;

import com.galvinia.util.seekbar.RangeChangeListener;
import com.galvinia.util.seekbar.RangeSeekBar;

class RangeSeekListener
  implements RangeChangeListener<Integer>
{
  final ModelViewFragment owner;
  
  RangeSeekListener(ModelViewFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onRangeChanged(RangeSeekBar bar, Integer min, Integer max)
  {
    int file = this.owner.renderer.fileIndex;
    int step = this.owner.renderer.partIndex;
    this.owner.renderer.showFile(file, step, min.intValue(), max.intValue());
    this.owner.refreshParts();
    this.owner.renderer.requestRender();
  }
}

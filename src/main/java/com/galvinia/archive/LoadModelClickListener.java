/*
 * On the load button, replaces the activity's intent with a VIEW intent for the same activity
 * class. The intent carries currentFile as its data URI and useCache as the "localUseCache" extra.
 */
package com.galvinia.archive;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class LoadModelClickListener
  implements DialogInterface.OnClickListener
{
  final FileBrowserFragment owner;
  
  LoadModelClickListener(FileBrowserFragment owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Intent intent = new Intent(this.owner.getActivity(), this.owner.getActivity().getClass());
    intent.setAction("android.intent.action.VIEW");
    intent.setData(Uri.parse(this.owner.currentFile));
    intent.putExtra("localUseCache", this.owner.useCache);
    // The intent is only stored on the activity, not started here.
    this.owner.getActivity().setIntent(intent);
  }
}

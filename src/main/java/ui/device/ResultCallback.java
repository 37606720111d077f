/*
 * Callback that receives the calling dialog and the item it produced.
 */
package ui.device;

import com.zalvavex.android.chcontrol.torlenia.TorleniaItem;

import dialog2.ControlDialog;

public interface ResultCallback
{
  public void onResult(ControlDialog caller, TorleniaItem result);

}

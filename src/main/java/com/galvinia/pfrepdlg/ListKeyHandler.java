/*
 * Turns D-pad left and right presses into SettingItem.adjust calls of -1 and +1 on the list's
 * selected row; other keys and rows fall through to the list.
 */
package com.galvinia.pfrepdlg;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Lets D-pad left and right change the selected setting in place. It assumes
 * the view is a ListView.
 */
class ListKeyHandler implements View.OnKeyListener
{
    final WinScnPreferences preferences;

    ListKeyHandler(
        final WinScnPreferences preferences
    ) {
        this.preferences = preferences;
    }

    public boolean onKey(
        final View view,
        final int keyCode,
        final KeyEvent keyEvent
    ) {
        ListView  listView = (ListView)view;

        // Only ACTION_DOWN is tested, so each repeated down event while a key is held adjusts
        // again, and the matching ACTION_UP falls through unhandled.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
        {
            Object obj = listView.getSelectedItem();
            // A selected row that is not a SettingItem, or no selection at all, leaves the key to
            // the list.
            if (obj != null && obj instanceof SettingItem)
            {
                SettingItem item = (SettingItem)obj;
                item.adjust(-1);
                return true;
            }
        }

        else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            Object obj = listView.getSelectedItem();
            if (obj != null && obj instanceof SettingItem)
            {
                SettingItem item = (SettingItem)obj;
                item.adjust(1);
                return true;
            }
        }

        // False lets the ListView handle the key normally, for example moving the selection with
        // up and down.
        return false;
    }
}

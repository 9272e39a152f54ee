// Stand-in for the host's SetFilterListener: told (with the list's SetFilterEvent) when a list
// builds its filter; reached through BillList.addSetFilterListener.
package kd.bos.list.events;

import kd.bos.form.events.SetFilterEvent;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}

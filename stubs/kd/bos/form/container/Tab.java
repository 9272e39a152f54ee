// Stand-in for the host's Tab: only what the project calls, written from its callers.
// A tab container records the page that is active and keeps its tab-select listeners.
// activeTab only switches the page (it fires nothing, as the callers expect). The form runtime
// activates the first page its form metadata lists ("tabs") when it creates the control, and for
// a user's "tab KEY" calls activeTab(KEY) and then fires getTabSelectListeners() with
// new TabSelectEvent(tab, KEY).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** The key of the active page. */
    public String getCurrentTab() {
        if (currentTab == null) {
            throw new IllegalStateException("Tab.getCurrentTab: no page of tab '" + getKey() + "' has been activated");
        }
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Runtime hook: the listeners to call with tabSelected(TabSelectEvent). */
    public List<TabSelectListener> getTabSelectListeners() {
        return Collections.unmodifiableList(tabSelectListeners);
    }
}

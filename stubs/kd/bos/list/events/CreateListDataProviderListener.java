// Stand-in for the host's CreateListDataProviderListener: only what the project calls, written from its callers.
// Told when a list creates its data provider; may replace it (args.setListDataProvider).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}

// Stand-in for the host's AbstractFormPlugin: only what the project calls, written from its callers.
// Keeps the view given by setView and answers getModel, getPageCache and getControl through it.
// Every event method is empty: a plugin overrides the ones it handles, the form runtime fires them.
// The keys of the controls whose clicks (addClickListeners) and of the toolbars whose item clicks
// (addItemClickListeners) the plugin listens to are kept here for the form runtime to read.
package kd.bos.form.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin implements IFormPlugin, ClickListener {

    private IFormView view;
    private final Set<String> clickListenerKeys = new LinkedHashSet<>();
    private final Set<String> itemClickListenerKeys = new LinkedHashSet<>();

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Makes this plugin listen to the clicks of each control named. */
    public void addClickListeners(String... keys) {
        Collections.addAll(clickListenerKeys, keys);
    }

    /** The controls whose clicks this plugin listens to (read by the form runtime). */
    public Set<String> getClickListenerKeys() {
        return Collections.unmodifiableSet(clickListenerKeys);
    }

    /** Makes this plugin listen to the item clicks of each toolbar named. */
    public void addItemClickListeners(String... keys) {
        Collections.addAll(itemClickListenerKeys, keys);
    }

    /** The toolbars whose item clicks this plugin listens to (read by the form runtime). */
    public Set<String> getItemClickListenerKeys() {
        return Collections.unmodifiableSet(itemClickListenerKeys);
    }

    // ---- events fired by the form runtime; empty here ----

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}

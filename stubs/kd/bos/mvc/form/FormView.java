// Stand-in for the host's FormView: the view of an open form in the stand-in's form runtime
// (host.FormRuntime). It holds the form's metadata, show parameter, model, page cache, controls
// and plugins, records what the plugins show (messages, forms, urls, visibility), and hands
// opening, closing and operations to the runtime.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import host.FormMeta;
import host.FormModel;
import host.FormRuntime;
import host.PageCache;

public class FormView implements IFormView {
    private FormRuntime runtime;
    private FormMeta meta;
    private FormShowParameter parameter;
    private FormView parent;
    private FormModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    /** Runtime hook: the runtime attaches a new view to itself, its metadata and parameter. */
    public void attach(FormRuntime runtime, FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.runtime = runtime;
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        services.put(kd.bos.form.IClientViewProxy.class, new host.SpreadClient(this));
    }

    public FormRuntime getRuntime() {
        return runtime;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /** The event source the plugins get: this view. */
    public EventObject event() {
        return new EventObject(this);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        String entity = meta.entity();
        return entity == null ? meta.formId : entity;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = runtime.createControl(this, key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return runtime.view(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    @Override
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @Override
    public void updateView() {
        // the start prints the model on demand: nothing to push
    }

    @Override
    public void updateView(String key) {
        // as updateView()
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void setEnable(Boolean isEnable, String... keys) {
        for (String key : keys) {
            enabled.put(key, isEnable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        runtime.record(this, "control " + key + " metadata " + metadata);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // one process: a child view's changes are seen at once
    }

    @Override
    public void showErrorNotification(String message) {
        runtime.message(this, "error", message);
    }

    @Override
    public void showTipNotification(String message) {
        runtime.message(this, "tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        runtime.message(this, "success", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        runtime.message(this, "message", detail == null ? message : message + " " + detail);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, confirmType, callBack, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        runtime.confirm(this, detail == null ? message : message + " " + detail, callBack, customValue, options);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        runtime.operationResult(this, result);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        runtime.open(parameter, this);
    }

    @Override
    public void close() {
        runtime.close(this);
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void openUrl(String url) {
        runtime.url(this, "openUrl", url);
    }

    @Override
    public void download(String url) {
        runtime.url(this, "download", url);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return runtime.operation(this, operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return runtime.operation(this, operateKey, option);
    }

    @Override
    public String toString() {
        return meta.formId + "(" + getPageId() + ")";
    }
}

// Stand-in for the host's IFormView: only what the project calls, written from its callers.
// The form runtime (package host) implements it: it owns the model, page cache, controls,
// parent/child pages, services, messages, opened forms, downloads and operations.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    // ---- page ----

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    /** The open page with this page id, or null when none is open. */
    IFormView getView(String pageId);

    <T> T getService(Class<T> type);

    /** Registers a service of the page under the type it is asked for by getService. */
    void addService(Class<?> type, Object service);

    // ---- display ----

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Pushes the pending client actions of the given view (the host sends them with this page's answer). */
    void sendFormAction(IFormView view);

    // ---- messages ----

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue);

    void showOperationResult(OperationResult result);

    // ---- other forms, downloads, operations ----

    void showForm(FormShowParameter parameter);

    void close();

    void setReturnData(Object returnData);

    void returnDataToParent(Object returnData);

    void openUrl(String url);

    void download(String url);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}

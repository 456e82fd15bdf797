// Stand-in for the platform's form view.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getFormId();

    IFormView getParentView();

    PageCache getPageCache();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void returnDataToParent(Object returnData);

    void close();

    void updateView(String key);

    void invokeOperation(String operateKey);
}

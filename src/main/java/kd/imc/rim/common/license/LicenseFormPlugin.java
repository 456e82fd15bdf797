/*
 * Form plugin that checks, before a form opens, whether the rim license covers the form's id, and
 * cancels the opening with a localized message when it does not.
 */
package kd.imc.rim.common.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 需要许可的表单：没有许可时不允许打开
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The id of the form being opened is the license item that is checked.
        String formId = getView().getFormShowParameter().getFormId();
        if (!LicenseServiceHelper.checkLicense("rim", formId)) {
            // Cancelling in preOpenForm stops the form from opening at all; the message below is
            // what the user sees.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("没有发票云收票的许可，请联系管理员。", "LicenseFormPlugin_0", "imc-rim-common"));
        }
    }
}

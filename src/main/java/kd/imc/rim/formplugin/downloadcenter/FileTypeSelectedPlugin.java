/*
 * Dialog plugin whose OK button checks the typed file_types list and hands it to the parent.
 * Cancel closes the dialog, and so does an OK that passes the check.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择要下载的税局源文件类型（file_types：1 PDF、2 OFD、3 XML，逗号分隔），确定后返回downOriginalTypes
 */
public class FileTypeSelectedPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // Spaces are stripped first so that "1, 3" passes as "1,3"; a null value becomes the
            // text "null" and fails the check.
            String fileTypes = String.valueOf(getModel().getValue("file_types")).replace(" ", "");
            // Accepts one or more of 1, 2 and 3 joined by single commas: "1,3" passes, while
            // "1,4", "", "1," and "1,,2" fail; repeats such as "1,1" pass.
            if (!fileTypes.matches("[123](,[123])*")) {
                getView().showTipNotification(ResManager.loadKDString("请选择文件类型：1 PDF、2 OFD、3 XML", "FileTypeSelectedPlugin_0", "imc-rim-formplugin"));
                // Returning here keeps the dialog open so the user can correct the entry.
                return;
            }
            getView().returnDataToParent(Collections.singletonMap("downOriginalTypes", fileTypes));
        }
        // Runs after a valid OK and for any other registered click, which here means cancel.
        getView().close();
    }
}

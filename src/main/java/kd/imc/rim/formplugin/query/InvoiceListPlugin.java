/*
 * List plugin for the invoice master table. It routes toolbar clicks, closed-dialog callbacks and
 * confirm callbacks to an InvoiceOperateService chosen by the item key, action id or callback id.
 * A service that uses its own type as the callback id gets the matching kind of service back for
 * its callback, and keys that newInstance does not know give null and are ignored.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票主表列表：工具栏操作交给对应的操作服务，回调按标识交回同一服务
 */
public class InvoiceListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only items on the toolbar named toolbarap reach itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // A new service is built for each event, so no instance state carries over from the click
        // to its callback.
        InvoiceOperateService service = InvoiceOperateService.newInstance(evt.getItemKey(), this);
        if (service != null) {
            service.operate();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        InvoiceOperateService service = InvoiceOperateService.newInstance(closedCallBackEvent.getActionId(), this);
        if (service != null) {
            service.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        InvoiceOperateService service = InvoiceOperateService.newInstance(messageBoxClosedEvent.getCallBackId(), this);
        if (service != null) {
            service.confirmCallBack(messageBoxClosedEvent);
        }
    }
}

// Stand-in for the platform's form runtime: a view of a registered form, its plug-ins, model and controls; what it shows is printed.
package kd.bos.mvc;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IListView {
    private static Consumer<String> printer = System.out::println;
    private static FormView current;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final String formId;
    private final JSONObject def;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    private FormView(String formId, FormShowParameter parameter, FormView parent) {
        this.formId = formId;
        this.def = EntityMetadataCache.metadata().getJSONObject("forms").getJSONObject(formId);
        if (def == null) {
            throw new IllegalArgumentException("form not registered: " + formId);
        }
        this.parameter = parameter;
        this.parent = parent;
        VIEWS.put(pageId, this);
        this.model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(formId),
                args -> plugins.forEach(p -> p.propertyChanged(args)));
        JSONArray pluginNames = def.getJSONArray("plugins");
        for (int i = 0; pluginNames != null && i < pluginNames.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginNames.getString(i)).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in cannot be created: " + pluginNames.getString(i), e);
            }
        }
    }

    /** Where every line a view shows goes (standard output unless the host sets it). */
    public static void setPrinter(Consumer<String> newPrinter) {
        printer = newPrinter;
    }

    public static void print(String line) {
        printer.accept(line);
    }

    /** The form the host's commands act on. */
    public static FormView current() {
        return current;
    }

    public static void reset() {
        current = null;
        confirmView = null;
        confirmListener = null;
        VIEWS.clear();
    }

    /** The view of a page id in this session, or null. */
    public static FormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Creates the view of a form with its plug-ins, custom parameters passed through JSON, and no event fired yet. */
    public static FormView build(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            formId = ((ListShowParameter) parameter).getBillFormId();
        }
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        return new FormView(formId, parameter, parent);
    }

    /** Opens a form as the platform does: preOpenForm, registerListener, afterCreateNewData. */
    public static FormView open(FormShowParameter parameter, FormView parent, boolean makeCurrent) {
        FormView view = build(parameter, parent);
        print("show form " + view.formId + " " + toText(parameter.getCustomParams()));
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(view);
        view.plugins.forEach(p -> p.preOpenForm(args));
        if (args.isCancel()) {
            print("open refused " + view.formId + ": " + args.getCancelMessage());
            return null;
        }
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view.model)));
        if (view.getListEntity() != null && !((BillList) view.getControl("billlistap")).isRefreshed() && !view.closed) {
            ((BillList) view.getControl("billlistap")).refresh();
        }
        if (!view.closed && (makeCurrent || !view.plugins.isEmpty())) {
            current = view;
        }
        return view;
    }

    /** The answer to the open confirm box, given to the plug-ins of the form that asked. */
    public static void answerConfirm(MessageBoxResult result) {
        if (confirmView == null) {
            throw new IllegalStateException("no confirm is open");
        }
        FormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        confirmView = null;
        confirmListener = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        view.plugins.forEach(p -> p.confirmCallBack(event));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public JSONObject getDefinition() {
        return def;
    }

    /** The entity a list form lists, or null for other forms. */
    public String getListEntity() {
        return def.getString("list");
    }

    public List<QFilter> getFixedFilters() {
        return parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getListFilterParameter().getQFilters() : Collections.emptyList();
    }

    /** One row as the list or grid shows it: id and the form's columns (all fields when it names none). */
    public String describe(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        JSONArray columns = row.getDynamicObjectType().getName().equals(getListEntity()) ? def.getJSONArray("columns") : null;
        if (columns == null) {
            columns = new JSONArray();
            for (DynamicProperty property : row.getDynamicObjectType().getProperties()) {
                if (!(property instanceof EntryProp)) {
                    columns.add(property.getName());
                }
            }
        }
        values.put("id", row.getPkValue());
        for (Object column : columns) {
            values.put(column.toString(), row.get(column.toString()));
        }
        return toText(values);
    }

    /** Every value of a stored row, entry rows included, as the host's dump shows it. */
    public static String format(DynamicObject row) {
        return toText(values(row));
    }

    private static Map<String, Object> values(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicProperty property : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(property.getName());
            if (property instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                ((List<?>) value).forEach(item -> rows.add(values((DynamicObject) item)));
                value = rows;
            }
            values.put(property.getName(), value);
        }
        return values;
    }

    private static String toText(Object value) {
        return JSON.toJSONString(value, (com.alibaba.fastjson.serializer.ValueFilter) (o, name, v) -> {
            if (v instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v;
        }, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public PageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject types = def.getJSONObject("controls");
            String kind = types == null ? null : types.getString(k);
            Control control;
            if ("billlistap".equals(k) || "BillList".equals(kind)) {
                control = new BillList();
            } else if ("EntryGrid".equals(kind) || def.getJSONObject("entries") != null && def.getJSONObject("entries").containsKey(k)) {
                control = new EntryGrid();
            } else if ("ProgressBar".equals(kind)) {
                control = new ProgressBar();
            } else if ("Label".equals(kind)) {
                control = new Label();
            } else if ("Image".equals(kind)) {
                control = new Image();
            } else if ("QRCode".equals(kind)) {
                control = new QRCode();
            } else if (k.startsWith("toolbar") || "Toolbar".equals(kind)) {
                control = new Toolbar();
            } else {
                control = new Control();
            }
            control.init(k, this);
            return control;
        });
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay argument is dropped here, so the tip prints at once with no duration; on the
        // platform it sets how long the tip stays shown.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        // As with the tip, the delay argument is dropped; on the platform it sets how long the
        // success notice stays shown.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        print("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail.trim().replace("\n", " / ")));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        // Only the message and the callback id are used. The detail, options, types and btnNames
        // are ignored, whereas the platform shows the detail and the buttons these arguments
        // choose. Each new showConfirm replaces the pending one, whichever view calls it.
        print("confirm[" + listener.getCallBackId() + "]: " + message);
        confirmView = this;
        confirmListener = listener;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this, false);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only printed and not kept on the control. On the platform this call hides
        // or shows the controls with these keys.
        print("visible " + String.join(",", keys) + "=" + visible);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
        print("returned: " + toText(returnData));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        VIEWS.remove(pageId);
        print("closed " + formId);
        if (current == this) {
            current = parent;
        }
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
            parent.plugins.forEach(p -> p.closedCallBack(event));
        }
    }

    @Override
    public void updateView(String key) {
        // Only keys named under the form's entries are redrawn, and any other key does nothing
        // here. On the platform the control the key names is refreshed.
        if (def.getJSONObject("entries") != null && def.getJSONObject("entries").containsKey(key)) {
            List<DynamicObject> rows = model.getEntryEntity(key);
            print("entry " + key + " (" + rows.size() + " rows)");
            rows.forEach(row -> print("  " + describe(row)));
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        // No operation is run and afterDoOperation never fires, unlike the platform, which runs
        // the named operation and hands its result to the plug-ins' afterDoOperation. The only
        // effect here is that refresh reloads the list on a list form.
        print("operation " + operateKey);
        if ("refresh".equals(operateKey) && getListEntity() != null) {
            ((BillList) getControl("billlistap")).refresh();
        }
    }
}

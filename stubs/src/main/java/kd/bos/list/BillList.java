// Stand-in for the platform's bill list: rows of the list entity under the shown and set filters; a refresh prints them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BillList extends Control {
    private final List<ListRowClickListener> doubleClickListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean refreshed;

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        doubleClickListeners.add(listener);
    }

    public List<ListRowClickListener> getDoubleClickListeners() {
        return doubleClickListeners;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public void select(Object... pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public boolean isRefreshed() {
        return refreshed;
    }

    public void refresh() {
        refreshed = true;
        FormView formView = (FormView) view;
        List<QFilter> filters = new ArrayList<>(formView.getFixedFilters());
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        List<DynamicObject> rows = DataStore.find(formView.getListEntity(), filters.toArray(new QFilter[0]),
                filterParameter.getOrderBy(), -1);
        print("list " + formView.getListEntity() + " (" + rows.size() + " rows)");
        for (DynamicObject row : rows) {
            print("  " + formView.describe(row));
        }
    }
}

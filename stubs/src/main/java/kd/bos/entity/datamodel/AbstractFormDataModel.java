// Stand-in for the platform's form data model: one data object of the form's type; setValue converts and fires propertyChanged.
package kd.bos.entity.datamodel;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> listener;
    private boolean init;

    public AbstractFormDataModel(DynamicObjectType type, Consumer<PropertyChangedArgs> listener) {
        this.data = new DynamicObject(type);
        this.listener = listener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /** The entry holding the field, or null for a field of the head. */
    private String entryOf(String name, boolean preferEntry) {
        if (!preferEntry && data.getDynamicObjectType().getProperty(name) != null) {
            return null;
        }
        for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(name) != null) {
                return property.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String name, int row, boolean preferEntry) {
        String entry = entryOf(name, preferEntry);
        return entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
    }

    @Override
    public Object getValue(String name) {
        return target(name, 0, false).get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        return target(name, row, true).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        set(name, value, 0, false);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        set(name, value, row, true);
    }

    private void set(String name, Object value, int row, boolean preferEntry) {
        DynamicObject target = target(name, row, preferEntry);
        Object oldValue = target.get(name);
        target.set(name, value);
        if (!init) {
            ChangeData change = new ChangeData(target == data ? -1 : row, target, oldValue, target.get(name));
            listener.accept(new PropertyChangedArgs(target.getDynamicObjectType().getProperty(name), new ChangeData[]{change}));
        }
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.addNew();
        return rows.size() - 1;
    }

    public void batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().length; i++) {
                row.set(setter.getFields()[i], values[i]);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    /**
     * This stub's body is empty, so the flag is ignored; the platform's data model keeps it as its
     * changed state.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }
}

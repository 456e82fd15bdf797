// Stand-in for the platform's main entity type: an entity's type with its display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = displayName == null ? null : new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}

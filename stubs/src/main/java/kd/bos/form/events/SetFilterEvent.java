// Stand-in for the platform's list column filter event.
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {
    public SetFilterEvent(Object source) {
        super(source);
    }
}

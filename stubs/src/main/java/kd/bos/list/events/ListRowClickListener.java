// Stand-in for the platform's list row click listener.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}

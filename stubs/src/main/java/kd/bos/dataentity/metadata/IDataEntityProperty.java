// Stand-in for the platform's data entity property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}

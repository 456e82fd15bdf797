// Stand-in for the platform's transaction starter (no-op).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * Here this is the same as required(); on the platform it starts a separate transaction.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}

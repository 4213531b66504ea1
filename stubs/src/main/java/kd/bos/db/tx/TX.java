// Stand-in for the host platform: transactions, as snapshots of the in-memory store.
package kd.bos.db.tx;

import standin.Store;

public class TX {

    public static TXHandle required() {
        return new TXHandle(Store.snapshot());
    }
}

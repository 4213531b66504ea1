// Stand-in for the host platform: makes in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** Reads the rows at once, so the source may change afterwards. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> copy = new ArrayList<>();
        rows.forEachRemaining(r -> copy.add(r.clone()));
        return new DataSet(rowMeta, copy);
    }
}

package kd.macc.aca.algox.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.aca.algox.enums.AcaMutexEnum;

/**
 * An in-process mutex per (kind, cost account), so that one cost account runs one action of a kind at a time.
 */
public class AcaMutexHelper {

    // 已持有的锁：kind@costaccount
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /**
     * Takes the lock. Returns "" when taken, else a message with one %s for the cost account name.
     */
    public static String requireMutex(AcaMutexEnum type, Long costAccountId) {
        if (HELD.add(key(type, costAccountId))) {
            return "";
        }
        return ResManager.loadKDString("成本账簿“%s”正在执行相同操作，请稍后再试。", "AcaMutexHelper_0",
                "macc-aca-opplugin", new Object[0]);
    }

    /** Releases the lock taken by requireMutex. */
    public static void releaseMutex(AcaMutexEnum type, Long costAccountId) {
        HELD.remove(key(type, costAccountId));
    }

    private static String key(AcaMutexEnum type, Long costAccountId) {
        return type.name() + "@" + (costAccountId == null ? 0L : costAccountId);
    }
}

// Stand-in for the host platform: localised texts; the stand-in has one language and returns the text given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }
}

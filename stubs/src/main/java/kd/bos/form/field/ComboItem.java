// Stand-in for the host platform: one choice of a drop-down list.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    public ComboItem(LocaleString caption, String value) {
    }
}

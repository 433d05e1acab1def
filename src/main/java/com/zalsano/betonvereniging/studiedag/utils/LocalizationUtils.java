package com.zalsano.betonvereniging.studiedag.utils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;

import java.util.Iterator;
import java.util.List;

/**
 * Helpers for models that carry localized fields.
 */
public class LocalizationUtils {

    /**
     * Removes, in place, every model that is not visible in the current language, so that the list
     * keeps its order and holds only what may be shown.
     */
    public static void filter(List<? extends BaseLocalizableModel> models) {
        Iterator<? extends BaseLocalizableModel> iterator = models.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isVisible()) {
                iterator.remove();
            }
        }
    }
}

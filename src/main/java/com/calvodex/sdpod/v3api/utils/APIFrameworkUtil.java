package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Helpers of the API framework.
 */
public class APIFrameworkUtil {
    /**
     * The field a path such as "request.subject" names, following referenced entities; null when unknown.
     */
    public static Field getFieldForXPath(Entity entity, String xpath) {
        Field field = null;
        for (String part : xpath.split("\\.")) {
            field = entity == null ? null : EntityFields.getFieldByName(entity, part);
            if (field == null) {
                return null;
            }
            entity = field.getRefEntity();
        }
        return field;
    }
}

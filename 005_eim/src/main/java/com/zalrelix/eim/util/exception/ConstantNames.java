package com.zalrelix.eim.util.exception;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

/**
 * Finds the name under which a class declares an int constant, for readable error reports.
 */
public final class ConstantNames {
    private ConstantNames() {
    }

    /**
     * The first public static final int field of the class whose name matches the regular
     * expression and whose value equals the given one; null when there is none.
     */
    public static String findName(Class<?> holder, int value, String nameRegex) {
        final Pattern pattern = Pattern.compile(nameRegex);
        for (Field field : holder.getFields()) {
            final int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || !Modifier.isFinal(mod) || field.getType() != int.class) {
                continue;
            }
            if (!pattern.matcher(field.getName()).matches()) {
                continue;
            }
            try {
                if (field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // public fields of a public class are always readable
            }
        }
        return null;
    }
}

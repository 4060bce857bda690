package com.obmevan.share.utils.validate;

/**
 * Input checks.
 */
public final class Validate {
    private Validate() {}

    /** True when at least one string is given and none is null or blank. */
    public static boolean isValid(String... $strings) {
        if($strings == null || $strings.length == 0) {
            return false;
        }
        for(String string: $strings) {
            if(string == null || string.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** True when the array is not null and holds at least one element. */
    public static <T> boolean isValid(T[] $array) {
        return $array != null && $array.length > 0;
    }
}

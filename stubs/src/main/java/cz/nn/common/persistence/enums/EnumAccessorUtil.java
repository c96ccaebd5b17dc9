// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.persistence.enums;

/**
 * Looks enum constants up by their code.
 */
public final class EnumAccessorUtil {

    private EnumAccessorUtil() {
    }

    /**
     * The constant whose {@link HasCode#getCode()} equals code, or null if none does (or the
     * enum does not implement HasCode).
     */
    public static <T extends Enum<T>> T getEnum(Class<T> enumClass, int code) {
        for (T constant : enumClass.getEnumConstants()) {
            if (constant instanceof HasCode hasCode && hasCode.getCode() == code) {
                return constant;
            }
        }
        return null;
    }
}

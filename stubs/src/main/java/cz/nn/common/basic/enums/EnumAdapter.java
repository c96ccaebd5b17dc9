// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.basic.enums;

import cz.nn.common.persistence.enums.HasCode;

/**
 * Codes of {@link HasCode} enums named by their simple name.
 */
public final class EnumAdapter {

    /**
     * Packages searched for the enum, in this order.
     */
    private static final String[] PACKAGES = {"cz.nn.netspeaker.common.gen.enums", "cz.nn.common.enums"};

    private EnumAdapter() {
    }

    /**
     * The code of the constant constantName of the enum enumSimpleName, e.g.
     * code("MediaBRtpPortFlags", "X"). An unknown enum or constant throws
     * IllegalArgumentException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int code(String enumSimpleName, String constantName) {
        for (String pkg : PACKAGES) {
            Class<?> type;
            try {
                type = Class.forName(pkg + "." + enumSimpleName);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (type.isEnum() && HasCode.class.isAssignableFrom(type)) {
                return ((HasCode) Enum.valueOf((Class<? extends Enum>) type, constantName)).getCode();
            }
        }
        throw new IllegalArgumentException("No enum with codes named " + enumSimpleName);
    }
}

// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.persistence.enums;

import javax.persistence.AttributeConverter;

/**
 * Converts a {@link HasCode} enum to its code and back; null stays null, an unknown code gives
 * null.
 */
public class EnumConverterBase<E extends Enum<E>> implements AttributeConverter<E, Integer> {

    private final Class<E> enumClass;

    public EnumConverterBase(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public Integer convertToDatabaseColumn(E attribute) {
        if (attribute == null) {
            return null;
        }
        return ((HasCode) attribute).getCode();
    }

    @Override
    public E convertToEntityAttribute(Integer code) {
        if (code == null) {
            return null;
        }
        return EnumAccessorUtil.getEnum(enumClass, code);
    }
}

/*
 * Binds the shared enum-code conversion to AppEResult by handing its class to the base
 * constructor.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AppEResult;

/**
 * Converts AppEResult to and from its stored code.
 */
public class AppEResultConverter extends EnumConverterBase<AppEResult> {

    public AppEResultConverter() {
        super(AppEResult.class);
    }

}

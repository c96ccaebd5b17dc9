/*
 * Binds the shared enum converter base to SdpECryptoSuite, whose codes start at 1.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.SdpECryptoSuite;

/**
 * Converts SdpECryptoSuite to and from its stored code.
 */
public class SdpECryptoSuiteConverter extends EnumConverterBase<SdpECryptoSuite> {

    public SdpECryptoSuiteConverter() {
        super(SdpECryptoSuite.class);
    }

}

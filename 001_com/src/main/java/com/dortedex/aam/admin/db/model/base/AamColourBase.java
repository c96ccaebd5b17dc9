/*
 * Pairs a colour's identity key with its RGB value; for example 0xFF8000 is red 255, green 128 and
 * blue 0.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamColourBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Colour as 0xRRGGBB in the low 24 bits.
     */
    protected Integer rgb;
}

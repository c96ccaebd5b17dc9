/*
 * Holds a web endpoint's audiopropCodec code and holduptime value under an identity key.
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
public class AamWebEndpointBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer audiopropCodec;
    protected Integer holduptime;
}

/*
 * Holds a playlist's repeat count and shuffle flag under an identity key. Items refer back to it
 * by playlistid in AamPlaylistItemBase.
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
public class AamPlaylistBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * -1 repeats forever.
     */
    protected Integer repeatcount;
    /**
     * Primitive, so Lombok names the getter isShuffle.
     */
    protected boolean shuffle;
}

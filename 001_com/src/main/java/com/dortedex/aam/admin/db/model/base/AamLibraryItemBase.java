/*
 * Describes one item of a library (libraryid): its path, whether that path is a URL, its duration,
 * its tag text and a result_type and result_id pair. A duration of 185000 is 3 min 5 s.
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
public class AamLibraryItemBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer libraryid;
    protected String path;
    /**
     * Primitive, so Lombok names the getter isUrl.
     */
    protected boolean url;
    /**
     * Milliseconds.
     */
    protected Integer duration;
    protected String album;
    protected String title;
    protected String artist;
    protected Integer result_type;
    protected Integer result_id;
}

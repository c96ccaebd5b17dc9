/*
 * Describes a media library by its name, category code, root path and syncdel flag. The fields are
 * boxed, so any of them may be null.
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
public class AamLibraryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
    protected Integer category;
    protected String rootpath;
    protected Boolean syncdel;
}

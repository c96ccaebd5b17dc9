package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamDevSourceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer devid;
    protected String name;
    protected Integer type;
    protected Integer propid;
    protected Integer categoryid;
    protected Integer monitorid;
    protected Boolean enable;
    protected Integer volume;
    protected Integer audioprofileid;
    protected Integer textenable;
    protected Integer textprofileid;
    protected Integer textsourceid;
    protected boolean share;
}

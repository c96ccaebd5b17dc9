/*
 * Describes an audio source of a device. Its type decides which table propid points into. It also
 * references a category, a monitor, an audio profile, a text profile and a text source by their
 * ids.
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
public class AamDevSourceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer devid;
    protected String name;
    protected Integer type;
    /**
     * Id in the table of the source type: aam_rtp_source, media_net_source, aam_playlist, cct_users,
     * aam_dev_source_input or aam_web_endpoint.
     */
    protected Integer propid;
    protected Integer categoryid;
    protected Integer monitorid;
    /**
     * Boxed Boolean, whereas share below is primitive, so enable can be null while share is always
     * true or false.
     */
    protected Boolean enable;
    protected Integer volume;
    protected Integer audioprofileid;
    /**
     * NetspkEAamDefaultBool code.
     */
    protected Integer textenable;
    protected Integer textprofileid;
    protected Integer textsourceid;
    /**
     * Primitive, so Lombok names the getter isShare.
     */
    protected boolean share;
}

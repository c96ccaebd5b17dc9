/*
 * Reads sites joined with their SITE prop through relationProp, whose aliases s and sp must match
 * PROP_JOIN. Every read passes the siteType parameter that PROP_JOIN needs. Saves use the
 * join-free relation. The private leader site is found by a subquery that goes from devices to the
 * global prop table, and a missing site is reported as a server error rather than as null.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.error.ServerExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOne;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class AamSiteDaoImpl implements AamSiteDao {

    /**
     * The prop type is tested in the join condition, so a site without a SITE prop is still
     * returned.
     */
    private static final String PROP_JOIN = "left join aam_prop sp on sp.objectid = s.id and sp.objecttype = :siteType ";

    private final DSConf dsConf;

    /**
     * Join-free relation used only by saveAamSite.
     */
    private final Relation<AamSite> relation = new Relation<>(AamSite.class);

    private final Relation<AamSite> relationProp = new Relation<>(AamSite.class)
            .withAlias("s")
            .withJoins(new ToOne<>(AamProp.class).withAlias("sp"));

    public AamSiteDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    /**
     * No leader device, or one without a site, throws NO_PRIVATE_DEVICE_LEADER with status 500.
     */
    @Override
    public AamSite getPrivateLeaderSite() {
        // The subquery takes the lowest-id aam_dev whose uuid appears in aam_global_prop and
        // yields its siteid. When no device matches, the subquery is null, s.id = null matches no
        // row, and the empty result becomes the AxisErrorException.
        return relationProp.selectOneOpt(dsConf, PROP_JOIN
                        + "where s.id = (select d.siteid from aam_dev d join aam_global_prop g on g.uuid = d.uuid "
                        + "order by d.id limit 1)",
                Map.of("siteType", NetspkEAamPropType.SITE.getCode()))
                .orElseThrow(() -> new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                        ServerExceptionCodes.NO_PRIVATE_DEVICE_LEADER, HttpStatus.INTERNAL_SERVER_ERROR.value())));
    }

    @Override
    public List<AamSite> getAamSites() {
        // Every site is returned, including sites without a SITE prop, ordered by id.
        return relationProp.selectMany(dsConf, PROP_JOIN + "order by s.id",
                Map.of("siteType", NetspkEAamPropType.SITE.getCode()));
    }

    @Override
    public AamSite getAamSiteWithProp(Integer siteId) {
        // Both parameters go into one Map.of, so a null siteId throws NullPointerException instead
        // of returning null.
        return relationProp.selectOneOpt(dsConf, PROP_JOIN + "where s.id = :siteId",
                Map.of("siteType", NetspkEAamPropType.SITE.getCode(), "siteId", siteId)).orElse(null);
    }

    @Override
    public void saveAamSite(AamSite aamSite) {
        relation.save(dsConf, aamSite);
    }
}

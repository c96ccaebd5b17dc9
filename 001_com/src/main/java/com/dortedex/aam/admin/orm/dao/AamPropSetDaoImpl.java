/*
 * Stores and loads prop sets through the nnmapper Relation API, against the DSConf passed to the
 * constructor. Each set is joined to its AamPropSetSource link rows, and through each link to its
 * AamPropSource. The static RELATION serves getOpt and both finders, where hand-written join SQL
 * filters sets by device source or by prop source ids. save and get build their own relations per
 * call instead: save adds withDeleteOrphan to the link join, and get also joins each prop source's
 * AamDevSource.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class AamPropSetDaoImpl implements AamPropSetDao {

    /**
     * The aliases aps, apss and apsc here must match the table aliases written into the SQL
     * fragments of findByDevSource and findByPropSourceIds.
     */
    private static final Relation<AamPropSet> RELATION = new Relation<>(AamPropSet.class)
            .withAlias("aps")
            .withJoins(
                    new ToMany(AamPropSetSource.class).withAlias("apss").withJoins(
                            new ToOnePrim(AamPropSource.class).withAlias("apsc")
                    )
            );

    /**
     * Relation over the link table alone, used only by removePropSetSources.
     */
    private static final Relation<AamPropSetSource> RELATION_PROP_SOURCE = new Relation<>(AamPropSetSource.class).withAlias("apss");

    private final DSConf dsConf;

    public AamPropSetDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamPropSet aamPropSet) {
        // Built per call and not taken from RELATION: the link join carries withDeleteOrphan and
        // has no prop source join under it.
        Relation<AamPropSet> relation = new Relation<>(AamPropSet.class)
                .withAlias("aps")
                .withJoins(
                        new ToMany(AamPropSetSource.class)
                                .withAlias("apss").withDeleteOrphan()
                );
        relation.save(dsConf, aamPropSet);
    }

    @Override
    public Optional<AamPropSet> getOpt(Integer id) {
        return RELATION.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public AamPropSet get(Integer id) {
        // Unlike getOpt, this goes one level deeper, to each prop source's device source (alias
        // adsc), and it returns the set itself rather than an Optional.
        return new Relation<>(AamPropSet.class)
                .withAlias("aps")
                .withJoins(
                        new ToMany(AamPropSetSource.class)
                                .withAlias("apss").withJoins(
                                        new ToOnePrim(AamPropSource.class)
                                                .withAlias("apsc").withJoins(
                                                        new ToOnePrim(AamDevSource.class)
                                                                .withAlias("adsc")
                                                )
                                )
                )
                .loadOneById(dsConf, id);
    }

    @Override
    public List<AamPropSet> findByDevSource(Integer devSourceId) {
        // Joins set to link to prop source, then filters on the prop source's sourceid column, not
        // on the set itself.
        String selSql = "join aam_prop_set_source apss on apss.propsetid = aps.id "
                + "join aam_prop_source apsc on apss.propsourceid = apsc.id "
                + "where apsc.sourceid = :devSourceId";
        return RELATION.selectMany(dsConf, selSql, Map.of("devSourceId", devSourceId));
    }

    @Override
    public List<AamPropSet> findByPropSourceIds(List<Integer> propSourceIds) {
        if (propSourceIds.isEmpty()) {
            return new ArrayList<>(); // an empty IN () list would not be valid SQL
        }
        String selSql = "join aam_prop_set_source apss on apss.propsetid = aps.id "
                + "join aam_prop_source apsc on apss.propsourceid = apsc.id "
                + "where apsc.id in (:propSourceIds)";
        return RELATION.selectMany(dsConf, selSql, Map.of("propSourceIds", propSourceIds));
    }

    @Override
    public void removePropSetSources(List<Integer> propSourceIds) {
        // One delete call per id, so a list of n ids costs n calls and an empty list deletes
        // nothing; the map key is the link table's column name.
        propSourceIds.forEach(propSourceId -> {
                    RELATION_PROP_SOURCE.deleteManyByFields(dsConf, Map.of("propsourceid", propSourceId));
                }
        );
    }
}

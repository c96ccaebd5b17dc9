/*
 * Stores library items through a shared relation aliased ali, and findItemWithLibraryById builds
 * its own relation that also maps the joined library as al. Lookups by path or directory are
 * always limited to one library id and return items in id order.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamLibraryItemDaoImpl implements AamLibraryItemDao {

    /**
     * The alias "ali" is used by the SQL below.
     */
    private static final Relation<AamLibraryItem> RELATION = new Relation<>(AamLibraryItem.class).withAlias("ali");

    private final DSConf dsConf;

    public AamLibraryItemDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamLibraryItem> getAll() {
        return RELATION.selectMany(dsConf, "order by ali.id");
    }

    @Override
    public AamLibraryItem findById(Integer id) {
        // Turns the Optional into null for callers that test for null.
        return RELATION.loadOneByIdOpt(dsConf, id).orElse(null);
    }

    @Override
    public AamLibraryItem findItemWithLibraryById(Integer id) {
        // Built per call because only this lookup needs the library; the al alias has to match the
        // join in the SQL below.
        Relation<AamLibraryItem> relation = new Relation<>(AamLibraryItem.class).withAlias("ali")
                .withJoins(new ToOnePrim<>(AamLibrary.class).withAlias("al"));
        // An inner join, so an item whose libraryid matches no library is treated like an unknown
        // id.
        return relation.selectOne(dsConf, "join aam_library al on al.id = ali.libraryid where ali.id = :id",
                Map.of("id", id));
    }

    @Override
    public List<AamLibraryItem> findFilesByLibIdAndPaths(Integer libraryId, List<String> paths) {
        if (paths.isEmpty()) {
            return new ArrayList<>(); // an empty IN () list would not be valid SQL
        }
        return RELATION.selectMany(dsConf, "where ali.libraryid = :libraryId and ali.path in (:paths) order by ali.id",
                Map.of("libraryId", libraryId, "paths", paths));
    }

    /**
     * Only entries below the directory match, never the directory itself. Example: directory text
     * lib\\a gives pattern lib\\a\\%, which matches path lib\a\x.mp3, while slashPattern lib\\a/%
     * matches lib\a/x.mp3.
     */
    @Override
    public List<AamLibraryItem> findFilesByLibIdAndDirectory(Integer libraryId, String directory) {
        // LIKE treats a backslash as its escape character, so the doubled backslashes of the
        // directory match single ones in path; the escaped backslash before % is the separator.
        // Paths recorded with / (Path.toString off Windows) are matched as well.
        return RELATION.selectMany(dsConf, "where ali.libraryid = :libraryId "
                        + "and (ali.path like :pattern or ali.path like :slashPattern) order by ali.id",
                Map.of("libraryId", libraryId, "pattern", directory + "\\\\%", "slashPattern", directory + "/%"));
    }

    @Override
    public void save(AamLibraryItem aamLibraryItem) {
        RELATION.save(dsConf, aamLibraryItem);
    }

    @Override
    public void delete(Integer id) {
        RELATION.deleteOneById(dsConf, id);
    }
}

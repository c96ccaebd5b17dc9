/*
 * Deletes one scheduler and what hangs off it inside a single writable transaction: its time rows,
 * the scheduler row, then, if the zone source is no longer in use, the PLAYFILE source's playlist,
 * its single item and the device source, and finally the scheduler's colour map. An error thrown
 * part way rolls back every delete already made.
 */
package com.dortedex.aam.admin.service.intermediate;

import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.util.ZoneUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@Slf4j
public class SchedulerIntermediateServiceImpl implements SchedulerIntermediateService {
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final AamPlaylistDao aamPlaylistDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamColourMapDao aamColourMapDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;

    public SchedulerIntermediateServiceImpl(DbItfSchedulersDao dbItfSchedulersDao, AamPlaylistDao aamPlaylistDao,
            AamPropSourceDao aamPropSourceDao, DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
            AamDevSourceDao aamDevSourceDao, AamColourMapDao aamColourMapDao, AamPlaylistItemDao aamPlaylistItemDao,
            AamDevAccessoryControlDao aamDevAccessoryControlDao) {
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.aamPlaylistDao = aamPlaylistDao;
        this.aamPropSourceDao = aamPropSourceDao;
        this.dbItfSchedulerTimesDao = dbItfSchedulerTimesDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamColourMapDao = aamColourMapDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.aamDevAccessoryControlDao = aamDevAccessoryControlDao;
    }

    /**
     * Writable transaction: AxisErrorException is thrown without a throws clause, so it is
     * unchecked, and Spring rolls the whole method back on it, restoring the scheduler and its
     * times too.
     */
    @Transactional
    @Override
    public void deleteScheduler(Integer schedulerId) {
        // The scheduler is loaded before deletion only to keep its extid, which is needed after
        // the row is gone.
        DbItfSchedulers dbItfScheduler = dbItfSchedulersDao.load(schedulerId);
        Integer extid = dbItfScheduler.getExtid();
        // The time rows are removed before the scheduler row they belong to.
        dbItfSchedulerTimesDao.deleteBySchedulerId(schedulerId);
        dbItfSchedulersDao.delete(schedulerId);
        // delete the source only if it is no longer used
        if (ZoneUtil.zoneSourceCanBeDeleted(extid, aamDevAccessoryControlDao, dbItfSchedulersDao)) {
            // delete playlist item and playlist
            AamPropSource aamPropSource = aamPropSourceDao.findById(extid).orElse(null);
            if (aamPropSource != null) {
                // delete the source if exists
                Integer sourceId = aamPropSource.getSourceid();
                if (sourceId != null) {
                    AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
                    // Only PLAYFILE sources that have a prop id are cleaned up; a source of any
                    // other type is left in place.
                    if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PLAYFILE && aamDevSource.getPropid() != null) {
                        List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                        // A null or empty item list leaves the playlist and the source untouched.
                        if (items != null && !items.isEmpty()) {
                            // Exactly one item is expected; with, say, 2 items this throws a 503
                            // and the earlier deletes are rolled back.
                            if (items.size() != 1) {
                                throw new AxisErrorException(new AxisErrorResponse(
                                        "found more than 1 items for playlist of typle PLAYFILE id: " + aamDevSource.getPropid(),
                                        503));
                            }
                            // Deletes the playlist, then its single item, then the device source.
                            aamPlaylistDao.delete(aamDevSource.getPropid());
                            aamPlaylistItemDao.deleteItem(items.get(0).getId());
                            aamDevSourceDao.deleteAamDevSource(sourceId);
                        }
                    }
                }
            }
        }
        // delete color map
        Optional<AamColourMap> aamColourMap = aamColourMapDao.getSchedulerColorMap(schedulerId);
        aamColourMap.ifPresent(colourMap -> aamColourMapDao.delete(colourMap.getId()));
    }
}

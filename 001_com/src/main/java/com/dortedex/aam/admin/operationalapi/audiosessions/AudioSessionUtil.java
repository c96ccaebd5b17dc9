/*
 * Static helpers for web audio sessions, which are zones of type WEB_AUDIO_SESSION: resolving a
 * session from its string id, attaching playlist sources to it, detaching or deleting them,
 * reporting status and device availability, validating a codec request and classifying a session
 * as RTP, SIP or two-way. Playing files runs in a fixed order: the zone's current PLAYLIST links
 * are removed, then a source is resolved or built, then calculatePrioAndSave links it at a free
 * priority. Status reporting reuses the same lowest-priority lookup to judge which sinks the
 * session could take. All persistence goes through DAOs passed in by the caller, most of them
 * through the AudioSessionsDaos bundle.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.error.LibraryExceptionCodes;
import com.dortedex.aam.admin.error.OperateExceptionCodes;
import com.dortedex.aam.admin.error.OperationalAPIExceptionCodes;
import com.dortedex.aam.admin.operationalapi.targets.TargetType;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.SinkStatDaoImpl;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.dortedex.aam.admin.util.JsonNullableUtils;
import com.dortedex.aam.admin.util.visualprofile.TextSourceUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

@Slf4j
public class AudioSessionUtil {

    /**
     * Used for playbackStarted in the status: whole seconds with a 24-hour clock and no zone or
     * fraction.
     */
    public static final DateTimeFormatter CUSTOM_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Only static members exist, so instances are never needed.
     */
    private AudioSessionUtil() {
    }

    /**
     * Passing a null name makes a newly built playlist source take one of the default names chosen
     * in createAamDevSource.
     */
    public static void playAudioSessionFile(AamZone zone, AudioSessionPlayFile files, boolean oneShot, NetspkEAamSourceCategory apiDefaultCategory, AudioSessionsDaos audioSessionsDaos) {
        playAudioSessionFile(null, zone, files, oneShot, apiDefaultCategory, audioSessionsDaos);
    }

    /**
     * The file-id list must be present and non-empty, or a 400 is raised before anything is
     * touched. Removal of existing PLAYLIST links happens before the new source is resolved, so by
     * the time an unknown id raises its 404 those links have already been removed.
     */
    public static void playAudioSessionFile(String tmpPlaylistName, AamZone zone, AudioSessionPlayFile files, boolean oneShot, NetspkEAamSourceCategory apiDefaultCategory, AudioSessionsDaos audioSessionsDaos) {


        if (!files.getFileIds().isPresent() || JsonNullableUtils.valueOrNull(files.getFileIds()).isEmpty())
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_ONE_FILE_MUST_BE_SPECIFIED, HttpStatus.BAD_REQUEST.value()));


        // oneshotDelete is false here, so the zone itself is kept; only prop-source links of
        // PLAYLIST type are dropped, and the playlist rows they point to stay in the database.
        removePlayListFromZone(zone, false, audioSessionsDaos);

        AamDevSource devSource;

        // file array containing int playlist_id
        if (files.containsPlaylistId()) {
            // In the playlist-id case only the first list element is read; any further ids are
            // ignored.
            String playlistId = files.getFileIds().get().getFirst();

            // The prefix is optional: "plst_42" and "42" both resolve to playlist source 42.
            if (playlistId.startsWith("plst_"))
                playlistId = playlistId.substring("plst_".length());
            final int id;

            // Any parse failure, such as "plst_x", is reported as playlist-not-found with the
            // stripped id rather than as a bad request.
            try {
                id = Integer.parseInt(playlistId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_PLAYLIST_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), playlistId));
            }

            // A separate effectively final copy is needed because playlistId was reassigned above
            // and the lambda cannot capture it.
            String finalPlaylistId = playlistId;
            devSource = audioSessionsDaos.getAamDevSourceDao().findById(id).orElseThrow(() ->
                    new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_PLAYLIST_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), finalPlaylistId)));

            // A source that exists but is not a PLAYLIST is reported exactly like a missing one.
            if (devSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST)
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_PLAYLIST_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), playlistId));
        } else {
            devSource = createPlaylistSource(tmpPlaylistName, files, oneShot, apiDefaultCategory, audioSessionsDaos);
        }

        // Both branches converge here, so an existing playlist source and a freshly built one are
        // linked to the zone the same way.
        calculatePrioAndSave(zone, devSource, audioSessionsDaos.getAamPropSourceDao(), apiDefaultCategory);
    }

    private static AamDevSource createPlaylistSource(String tmpPlaylistName, AudioSessionPlayFile
            files, boolean oneShot, NetspkEAamSourceCategory apiDefaultCategory, AudioSessionsDaos audioSessionsDaos) {
        // The playlist is saved first so that its generated id exists for the items and for the
        // source's propid; the category and default-device checks below run only after these rows
        // are written.
        AamPlaylist playlist = createAamPlaylist(files, audioSessionsDaos);
        createItems(files, audioSessionsDaos, playlist);

        // The category row is found by the code of apiDefaultCategory; a missing row is a
        // server-side 500, not a client error.
        AamCategory cat = audioSessionsDaos.getAamCategoryDao().getByType(apiDefaultCategory.getCode());
        if (cat == null)
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.CATEGORY_NOT_FOUND, HttpStatus.INTERNAL_SERVER_ERROR.value(), apiDefaultCategory));

        // check for default device
        Integer defDevid = audioSessionsDaos.getAamDevSinkDao().getDefaultDevId();
        // A negative id means no default sink device is configured; the id itself is not used
        // further in this method.
        if (defDevid < 0)
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND, HttpStatus.INTERNAL_SERVER_ERROR.value()));

        AamDevSource devSource = createAamDevSource(tmpPlaylistName, oneShot);

        setDisplaySettings(files, audioSessionsDaos, devSource, playlist, cat);
        // This must follow setDisplaySettings, which saves the source and so gives it the id
        // recorded here; a one-shot source is registered as DEV_SOURCE, otherwise as
        // DEV_SOURCE_REF.
        AamTemporaryUtil.createAamTemporary(!oneShot ? NetspkEAamTemporaryType.DEV_SOURCE_REF : NetspkEAamTemporaryType.DEV_SOURCE, devSource.getId(),
                audioSessionsDaos.getAamSiteDao(), audioSessionsDaos.getAamTemporaryDao(), audioSessionsDaos.getAamUserDao(), audioSessionsDaos.getDbItfActiveInstancesDao());

        return devSource;
    }

    private static AamPlaylist createAamPlaylist(AudioSessionPlayFile files, AudioSessionsDaos audioSessionsDaos) {
        AamPlaylist playlist = new AamPlaylist();
        // Repeat mapping: absent gives 1 play, 0 or any negative value gives -1, and a positive
        // value is kept, so 3 stays 3.
        if (!files.getRepeat().isPresent()) {
            playlist.setRepeatcount(1);
        } else {
            if (files.getRepeat().get() <= 0) {
                playlist.setRepeatcount(-1); // set to infinite
            } else {
                playlist.setRepeatcount(files.getRepeat().get());
            }
        }

        playlist.setShuffle(false);
        audioSessionsDaos.getAamPlaylistDao().save(playlist);
        return playlist;
    }

    private static void setDisplaySettings(AudioSessionPlayFile files, AudioSessionsDaos audioSessionsDaos, AamDevSource devSource, AamPlaylist playlist, AamCategory cat) {
        // A null flag is stored as the DEFAULT code; the profile id is copied only for TRUE, so
        // FALSE and DEFAULT leave it unset even when an id was sent.
        devSource.setTextenable(files.getVisualProfileEnabled() != null ? files.getVisualProfileEnabled().getCode() : NetspkEAamDefaultBool.DEFAULT.getCode());
        if (files.getVisualProfileEnabled() == NetspkEAamDefaultBool.TRUE) {
            devSource.setTextprofileid(files.getVisualProfileId());
        }

        // The text source is linked only when createTextSource returns one; otherwise textsourceid
        // is left unset.
        AamTextSource aamTextSource = TextSourceUtil.createTextSource(files.getCustomText(), audioSessionsDaos.getAamTextSourceDao());
        if (aamTextSource != null) {
            devSource.setTextsourceid(aamTextSource.getId());
        }

        // propid ties the source to its playlist row; deletePlayListFromZone later follows this
        // same propid to delete the playlist.
        devSource.setPropid(playlist.getId());
        devSource.setCategoryid(cat.getId());
        audioSessionsDaos.getAamDevSourceDao().saveAamDevSource(devSource);
    }

    private static AamDevSource createAamDevSource(String tmpPlaylistName, boolean oneShot) {
        AamDevSource devSource = new AamDevSource();
        devSource.setTypeEnum(NetspkEAamSourceType.PLAYLIST);

        // Naming precedence: an explicit name wins, then the one-shot flag picks between the two
        // fixed names.
        if (tmpPlaylistName != null) {
            devSource.setName(tmpPlaylistName);
        } else if (oneShot) {
            devSource.setName("API oneshot playlist");
        } else {
            devSource.setName("API playlist");
        }
        return devSource;
    }

    private static void createItems(AudioSessionPlayFile files, AudioSessionsDaos audioSessionsDaos, AamPlaylist playlist) {
        // Sequence numbers start at 1 in list order: ["7","9"] gives file 7 at sequence 1 and file
        // 9 at sequence 2. Repeated ids become separate items.
        int seq = 1;
        for (String fileId : files.getFileIds().get()) {
            final int id;
            try {
                // An id that is not an integer, or that has no library item, stops the loop with a
                // 404; items saved for earlier ids in the list have already been written at that
                // point.
                id = Integer.parseInt(fileId);
            } catch (Exception e) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), fileId));
            }

            AamLibraryItem item = audioSessionsDaos.getAamLibraryItemDao().findById(id);
            if (item == null)
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), fileId));

            AamPlaylistItem playlistItem = new AamPlaylistItem();
            playlistItem.setFileid(id);
            playlistItem.setSequence(seq++);
            playlistItem.setPlaylistid(playlist.getId());

            audioSessionsDaos.getAamPlaylistItemDao().saveItem(playlistItem);
        }
    }

    /**
     * Unlike removePlayListFromZone, this deletes the playlist rows that PLAYLIST sources point to
     * through propid and leaves the prop-source links in place.
     */
    public static void deletePlayListFromZone(AamZone zone, boolean oneshotDelete, AudioSessionsDaos audioSessionsDaos) {
        boolean deleteZone = false;
        List<AamPropSource> props = audioSessionsDaos.getAamPropSourceDao().findByPropId(zone.getAamProp().getId());
        for (AamPropSource prop : props) {
            NetspkEAamSourceType type = prop.getSource().getTypeEnum();
            // The temporary check sits inside the loop, so a zone with no prop-sources is never
            // deleted; with at least one, deleteZone simply takes the value of oneshotDelete when
            // the zone is temporary.
            if (AamTemporaryUtil.isZoneTemporary(zone, audioSessionsDaos.getAamTemporaryDao()))
                deleteZone = oneshotDelete;
            if (type != NetspkEAamSourceType.PLAYLIST)
                continue;
            audioSessionsDaos.getAamPlaylistDao().delete(prop.getSource().getPropid());
        }
        if (deleteZone) {
            audioSessionsDaos.getAamZoneDao().deleteZone(zone.getId());
        }
    }

    /**
     * Deletes the zone's prop-source links of PLAYLIST type, not the playlists or sources
     * themselves; the zone is deleted under the same rule as in deletePlayListFromZone.
     */
    public static void removePlayListFromZone(AamZone zone, boolean oneshotDelete, AudioSessionsDaos audioSessionsDaos) {
        boolean deleteZone = false;
        List<AamPropSource> props = audioSessionsDaos.getAamPropSourceDao().findByPropId(zone.getAamProp().getId());
        for (AamPropSource prop : props) {
            NetspkEAamSourceType type = prop.getSource().getTypeEnum();
            if (AamTemporaryUtil.isZoneTemporary(zone, audioSessionsDaos.getAamTemporaryDao()))
                deleteZone = oneshotDelete;
            if (type != NetspkEAamSourceType.PLAYLIST)
                continue;
            audioSessionsDaos.getAamPropSourceDao().delete(prop.getId());
        }
        if (deleteZone) {
            audioSessionsDaos.getAamZoneDao().deleteZone(zone.getId());
        }
    }

    public static void calculatePrioAndSave(AamZone zone, AamDevSource aamDevSource, AamPropSourceDao aamPropSourceDao, NetspkEAamSourceCategory apiDefaultCategory) {
        // The zone's API priority setting selects the group within which a free priority is
        // searched.
        SourcePriorityGroup priorityGroup = SourcePriorityGroup.getById(zone.getApipriority());

        Integer priority = null;

        // At most two attempts: take the lowest priority already used in the group for this
        // category and ask prevPriority for the slot before it. If that gives nothing, priorities
        // are renumbered and the search repeats once. If the second attempt also finds nothing,
        // the link is saved with a null priority.
        for (int i = 0; i < 2; ++i) {
            priority = aamPropSourceDao.findLowestPriorityByCategoryAndPriorityGroup(apiDefaultCategory, priorityGroup);
            priority = SourcePriorityGroup.prevPriority(priorityGroup, priority).orElse(null);
            if (priority != null)
                break;
            aamPropSourceDao.renumberPriorities(apiDefaultCategory.getCode(), priorityGroup);
        }
        AamPropSource propSource = new AamPropSource();
        propSource.setPropid(zone.getAamProp().getId());
        propSource.setSourceid(aamDevSource.getId());
        propSource.setPriority(priority);
        aamPropSourceDao.saveAamPropSource(propSource);
        // The new link is also added to the in-memory zone, so the caller's zone object shows it
        // without reloading, even when its list had not been loaded.
        if (zone.getAamProp().getAamPropSource() == null) {
            zone.getAamProp().setAamPropSource(new ArrayList<>());
        }
        zone.getAamProp().getAamPropSource().add(propSource);
    }

    /**
     * Four failures (non-numeric id, DAO exception, no row, wrong zone type) all give the same
     * 404, so callers cannot tell them apart.
     */
    public static AamZone getSession(String audioSessionId, AamZoneDao aamZoneDao) {
        final int id;
        try {
            id = Integer.parseInt(audioSessionId);
        } catch (Exception e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND, HttpStatus.NOT_FOUND.value(), audioSessionId));
        }

        AamZone zone;
        try {
            zone = aamZoneDao.getAamZoneWithChildren(id);
        } catch (Exception e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND, HttpStatus.NOT_FOUND.value(), audioSessionId));
        }

        if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.WEB_AUDIO_SESSION)
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND, HttpStatus.NOT_FOUND.value(), audioSessionId));

        return zone;
    }

    public static AudioSessionStatus getAudioSessionStatus(String audioSessionId, AudioSessionsDaos audioSessionsDaos) {
        AamZone zone = getSession(audioSessionId, audioSessionsDaos.getAamZoneDao());

        // The public lookup always judges availability against the PAGING category.
        return getAudioSessionStatus(zone, null, audioSessionsDaos, NetspkEAamSourceCategory.PAGING);
    }

    public static AudioSessionStatus getAudioSessionStatus(
            AamZone zone, AudioSessionStatus status, AudioSessionsDaos audioSessionsDaos, NetspkEAamSourceCategory apiDefaultCategory) {

        // A caller may pass a status object to fill in; otherwise a new one is made.
        if (status == null)
            status = new AudioSessionStatus();

        // if there is zone started this session is playing
        LocalDateTime time = audioSessionsDaos.getAamZoneDao().getZoneStarted(zone.getId());
        // A recorded start time is the only sign of playing; playbackStarted is set only in that
        // case.
        boolean isPlaying = time != null;

        status.setId(Integer.toString(zone.getId()));

        if (isPlaying)
            status.setPlaybackStarted(time.format(CUSTOM_FORMATTER));

        status.setStatus(isPlaying ? AudioSessionStatus.AudioSessionEStatus.playing.toString() : AudioSessionStatus.AudioSessionEStatus.notPlaying.toString());

        List<SinkStatDaoImpl.OpApiStats> sinks = audioSessionsDaos.getAamDevSinkStatDao().getOpApiStats(zone.getId());

        List<String> availableDevices = new ArrayList<>();
        List<String> unavailableDevices = new ArrayList<>();

        // The lists are attached before they are filled; the loop below adds to them by reference.
        status.setAvailableDevices(availableDevices);
        status.setUnavailableDevices(unavailableDevices);

        // Computed once and shared by every sink check below.
        Integer priority = calculateAvailablePriority(zone, isPlaying, audioSessionsDaos, apiDefaultCategory);

        for (SinkStatDaoImpl.OpApiStats sink : sinks) {
            // Device ids combine TargetType.DEVICE's prefix with the numeric sink id.
            String devId = TargetType.DEVICE.getPrefix() + sink.getSinkId();
            if (isSinkAvailable(sink, isPlaying, zone.getId(), priority)) {
                availableDevices.add(devId);
            } else {
                unavailableDevices.add(devId);
            }
        }

        return status;
    }

    private static Integer calculateAvailablePriority(AamZone zone, boolean isPlaying, AudioSessionsDaos audioSessionsDaos, NetspkEAamSourceCategory apiDefaultCategory) {
        // While playing, isSinkAvailable ignores priority, so 0 here is never compared.
        if (isPlaying) { // use same object prio
            return 0;
        }
        SourcePriorityGroup priorityGroup = SourcePriorityGroup.getById(zone.getApipriority());
        // When idle, this is the lowest priority already used in the group, replaced by the slot
        // prevPriority gives before it if one exists; with no such slot the lowest value itself is
        // returned.
        Integer priority = audioSessionsDaos.getAamPropSourceDao().findLowestPriorityByCategoryAndPriorityGroup(apiDefaultCategory, priorityGroup);
        Integer newPriority = SourcePriorityGroup.prevPriority(priorityGroup, priority).orElse(null);
        if (newPriority != null) {
            priority = newPriority;
        }
        return priority;
    }

    /**
     * Offline sinks are never available. While playing, a sink counts only if it is currently
     * serving this zone. While idle, a sink that is busy (it has both a source and a priority)
     * counts only if the computed priority is strictly greater: 50 against 40 is available, 50
     * against 50 is not. A sink with no source or no priority counts as available.
     */
    private static boolean isSinkAvailable(SinkStatDaoImpl.OpApiStats sink, boolean isPlaying, Integer zoneId, Integer priority) {
        if (sink.isDeviceOffline()) {
            return false;
        }
        if (isPlaying) {
            return sink.getObjectTypeEnum() == NetspkEAamPropType.ZONE && sink.getObjectId().equals(zoneId);
        } else {
            if (sink.getSourceId() != null && sink.getPriority() != null) {
                return priority > sink.getPriority();
            }
        }
        return true;
    }

    /**
     * @throws AxisErrorException
     */
    public static void validateCodecConfiguration(AudioSessionWSCodec codecConfiguration, CodecValidationRow codecValidationRow) {

        // codec is not supported
        if (codecConfiguration.getCodec() != codecValidationRow.codec)
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, HttpStatus.UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));

        // UN supported codec bitrate
        if (codecConfiguration.getBitrate() != null && codecValidationRow.minBitrate == null || (codecValidationRow.minBitrate != null && codecConfiguration.getBitrate() != null && codecConfiguration.getBitrate() < codecValidationRow.minBitrate))
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, HttpStatus.UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));

        // Both bitrate checks reject a given bitrate when the row has no bound, so a row lacking
        // min or max accepts only requests without a bitrate. A null bitrate skips both checks.
        // With min 32 and max 128, 24 fails the min check, 160 fails this one and 64 passes. Every
        // failure in this method raises the same 422, built from the row's transformToError.
        if (codecConfiguration.getBitrate() != null && codecValidationRow.maxBitrate == null || (codecValidationRow.maxBitrate != null && codecConfiguration.getBitrate() != null && codecConfiguration.getBitrate() > codecValidationRow.maxBitrate))
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, HttpStatus.UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));

        // un supported samplerate
        if (!codecValidationRow.sampleRates.contains(codecConfiguration.getSampleRate()))
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, HttpStatus.UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));

        // un supported sampleformat
        if (!codecValidationRow.sampleFormats.contains(codecConfiguration.getSampleFormat()))
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, HttpStatus.UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));

        // un supported channel layout
        if (!codecValidationRow.channelLayouts.contains(codecConfiguration.getChannelLayout()))
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, HttpStatus.UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));
    }

    /**
     * True exactly when getRTPSessionSource finds a matching RTP source row.
     */
    public static boolean isRTPSession(AamPropSourceDao aamPropSourceDao, AamRtpSourceDao aamRtpSourceDao, AamZone zone) {
        return getRTPSessionSource(aamPropSourceDao, aamRtpSourceDao, zone) != null;
    }

    /**
     * Returns the first RTP zone source whose propid resolves to an RTP source row. Sources without a
     * propid are skipped, and a missing row moves on to the next source. Returns null when none
     * matches.
     */
    public static AamRtpSource getRTPSessionSource(AamPropSourceDao aamPropSourceDao, AamRtpSourceDao aamRtpSourceDao, AamZone zone) {
        AamRtpSource result = null;
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());
        for (AamPropSource aamPropSource : aamPropSources) {
            if (aamPropSource.getSource().getPropid() == null
                    || aamPropSource.getSource().getTypeEnum() != NetspkEAamSourceType.RTP) {
                continue;
            }
            // Only NoRecordException moves the search on to the next source; any other exception
            // propagates to the caller.
            try {
                result = aamRtpSourceDao.getAamRtpSource(aamPropSource.getSource().getPropid());
                break;
            } catch (NoRecordException e) {
                // Object not found
            }
        }
        return result;
    }

    /**
     * A null or empty source list means not SIP, without looking at any names.
     */
    public static boolean isSIPSession(AamPropSourceDao aamPropSourceDao, AamZone zone) {
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());
        if (aamPropSources!=null && !aamPropSources.isEmpty()){
            return hasSIPSessionSource(aamPropSources);
        }

        return false;
    }

    /**
     * Only the first source with a non-null name decides the result; later sources are never
     * inspected. If that first named source is "API playlist", the result is false even when a
     * later one starts with "API audio session ".
     */
    public static boolean hasSIPSessionSource(List<AamPropSource> aamPropSources) {
        for (AamPropSource aamPropSource : aamPropSources) {
            if (aamPropSource.getSource().getName() != null) {
                return aamPropSource.getSource().getName().startsWith("API audio session ");
            }
        }
        return false;
    }

    /**
     * STANDARD Web audio session is in general one way session - session without monitor
     * Two way sessions is session where at least one source is playing in the session which also have session item with monitor.
     *
     * @return monitor playing is in the session up-link else false
     */
    public static boolean isTwoWaySession(AamPropDao aamPropDao, AamPropSourceDao aamPropSourceDao, AamDevSourceDao aamDevSourceDao, AamZone zone) {
        // The prop is loaded through the zone id, and its sources through the prop id.
        AamProp aamProp = aamPropDao.loadPropByZone(zone.getId());
        List<AamPropSource> propSources = aamPropSourceDao.findByPropId(aamProp.getId());
        if (propSources != null) {

            // Each prop-source costs one source lookup, and an empty list yields false. The result
            // is true as soon as any resolved source has a monitor id, regardless of whether it is
            // playing.
            List<AamDevSource> devSources = propSources.stream()
                    .map(e -> aamDevSourceDao.getAamDevSource(e.getSourceid()))
                    .toList();

            List<AamDevSource> devSourcesWithMonitor = devSources.stream()
                    .filter(e -> e.getMonitorid() != null)
                    .toList();

            // two way: at least one source is playing in the session which also have session item with monitor
            return !devSourcesWithMonitor.isEmpty();
        }
        return false;
    }
}

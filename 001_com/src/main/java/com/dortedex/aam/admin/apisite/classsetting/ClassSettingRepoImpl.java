/*
 * Reads and updates per-category settings (volume and mute) kept in aam_prop_category rows, joined
 * to their owning aam_prop and to aam_category, and every select here leaves out category type 2.
 * The three read methods turn each row into a ClassSetting through asClassSetting. mute first
 * checks the owner with ownedBySite and ownedByPhysicalZone, then uses getClassSetting to require
 * music, then checks the value against the owner kind before writing it. patch parses a body
 * holding only "mute" and passes it to mute. A lookup by UUID that finds no row becomes NOT_FOUND,
 * and one that finds several rows becomes INTERNAL_SERVER_ERROR, both raised as AxisApiException.
 */
package com.dortedex.aam.admin.apisite.classsetting;

import com.dortedex.aam.admin.apisite.Utils;
import com.dortedex.aam.admin.apisite.error.AxisApiException;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.ServletException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;
import org.springframework.web.servlet.function.ServerRequest;

@Repository
@Slf4j
public class ClassSettingRepoImpl implements ClassSettingRepo {
  private final NamedParameterJdbcTemplate jdbc;

  public ClassSettingRepoImpl(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  @Override
  public List<ClassSetting> listClassSettings() {
    // In these text blocks, \s keeps a trailing space and a trailing backslash joins two lines
    // without a newline, so the SQL keywords stay separated when the lines merge.
    String sql = """
        select apc.uuid uuid_apc, ac.type category, apc.volume volume, apc.mute mute\s
          from aam_prop_category apc\s
          join aam_prop ap on apc.propid = ap.id
          join aam_category ac on ac.id = apc.categoryid \
          where ac.type != 2""";
    // The static method reference serves as the RowMapper, and when no row matches the result is
    // an empty list.
    return jdbc.query(sql, ClassSettingRepoImpl::asClassSetting);
  }

  @Override
  public ClassSetting getClassSetting(UUID uuid) {
    String sql = """
        select apc.uuid uuid_apc, ac.type category, apc.volume volume, apc.mute mute\s
          from aam_prop_category apc\s
          join aam_prop ap on apc.propid = ap.id
          join aam_category ac on ac.id = apc.categoryid \
          where apc.uuid = :uuid and ac.type != 2""";
    SqlParameterSource params = new MapSqlParameterSource("uuid", uuid);
    // EmptyResultDataAccessException is a subclass of IncorrectResultSizeDataAccessException, so
    // it must be caught first; zero rows then give NOT_FOUND and more than one row gives
    // INTERNAL_SERVER_ERROR.
    try {
      return Objects.requireNonNull(jdbc.queryForObject(sql, params, ClassSettingRepoImpl::asClassSetting));
    } catch (EmptyResultDataAccessException e) {
      throw new AxisApiException(HttpStatus.NOT_FOUND, -32603, "Class setting with UUID " + uuid + " not found.");
    } catch (IncorrectResultSizeDataAccessException e) {
      throw new AxisApiException(HttpStatus.INTERNAL_SERVER_ERROR, -32000, "Class setting with UUID " + uuid + " found more than one.");
    }
  }

  @Override
  public List<ClassSetting> findClassSettingsByDestConfig(UUID destConfigUuid) {
    String sql = """
        select apc.uuid uuid_apc, ac.type category, apc.volume volume, apc.mute mute\s
          from aam_prop_category apc\s
          join aam_prop ap on apc.propid = ap.id
          join aam_category ac on ac.id = apc.categoryid \
          where ap.uuid = :destConfigUuid  and ac.type != 2""";
    SqlParameterSource params = new MapSqlParameterSource("destConfigUuid", destConfigUuid);

    return jdbc.query(sql, params, ClassSettingRepoImpl::asClassSetting);
  }

  @Override
  public void mute(UUID uuid, int category, @Nullable Boolean mute) {
    // Each ownership check runs its own query and throws NOT_FOUND for an unknown UUID, so a
    // missing setting fails here, before the music check.
    if (!ownedBySite(uuid) && !ownedByPhysicalZone(uuid))
      throw new AxisApiException(HttpStatus.BAD_REQUEST, -32000, "Class setting with UUID " + uuid + " cannot be muted (not a site or physical zone).");

    if (getClassSetting(uuid).getTheClass() != ClassEnum.MUSIC)
      throw new AxisApiException(HttpStatus.BAD_REQUEST, -32000, "Class setting with UUID " + uuid + " cannot be muted (not a music).");

    // A site accepts only true or false, and a physical zone accepts only true or null. For
    // example, mute=false on a zone is rejected, while mute=null on a zone goes through to the
    // update.
    if (mute == null && ownedBySite(uuid))
      throw new AxisApiException(HttpStatus.BAD_REQUEST, 400, "Only values false and true are allowed for the attribute mute for a music on a site");
    if (mute != null && !mute && ownedByPhysicalZone(uuid))
      throw new AxisApiException(HttpStatus.BAD_REQUEST, 400, "Only values true and null are allowed for the attribute mute for a music on a zone");

    // The update is not limited to the row of this UUID: it sets mute on every aam_prop_category
    // row of the same owning prop whose category has type categoryType.
    String sql = """
        update aam_prop_category set mute = :muteCode where categoryid in (select id from aam_category where type = :categoryType)\
        and propid in (\
          select id from aam_prop \
            where id = (\
              select ap.id\s
                from aam_prop_category apc\s
                join aam_prop ap on apc.propid = ap.id
                join aam_category ac on ac.id = apc.categoryid \
                where apc.uuid = :uuid and ac.type != 2\
          )\
        )""";
    // bool2code turns the nullable Boolean into the stored code, and null reaches it only for a
    // physical zone.
    SqlParameterSource params = new MapSqlParameterSource("uuid", uuid)
                                    .addValue("muteCode", Utils.bool2code(mute))
                                    .addValue("categoryType", category);
    jdbc.update(sql, params);
  }

  @Override
  public void patch(ServerRequest request, UUID uuid) {
    // The class check runs before the body is read, so a non-music setting is rejected even when
    // the body is malformed; mute checks the class again.
    ClassSetting classSetting = getClassSetting(uuid);
    if (classSetting.getTheClass() != ClassEnum.MUSIC) {
      throw new AxisApiException(HttpStatus.BAD_REQUEST, -32600, "Only music can be muted.");
    }
    try {
      Map<String, Object> body = request.body(new ParameterizedTypeReference<>(){});
      // The body must have exactly one key, and it must be "mute", so {"mute":true,"volume":1} is
      // rejected.
      if (!body.containsKey("mute") || body.keySet().size() != 1)
        throw new AxisApiException(HttpStatus.BAD_REQUEST, -32600, "Only \"mute\" property is allowed.");
      // A non-boolean JSON value fails the cast and is caught below as a 400 error, while a JSON
      // null passes through as null and is then checked in mute.
      mute(uuid, ClassEnum.MUSIC.getCode(), (Boolean) body.get("mute"));
    } catch (ClassCastException e) {
      throw new AxisApiException(HttpStatus.BAD_REQUEST, -32600, "\"mute\" property must be boolean", e);
    } catch (ServletException | IOException e) {
      throw new AxisApiException(HttpStatus.INTERNAL_SERVER_ERROR, -32000, "Internal error", e);
    }
  }

  /**
   * The left join matches aam_zone only when the prop's object type is the zone code, so for any
   * other owner az_type is null and the method returns false.
   */
  private boolean ownedByPhysicalZone(UUID uuid) {
    String sql = """
        select az.type az_type\s
          from aam_prop_category apc\s
          join aam_prop ap on apc.propid = ap.id
          join aam_category ac on ac.id = apc.categoryid \
          left join aam_zone az on ap.objecttype = :objectTypeCode and ap.objectid = az.id\
          where apc.uuid  = :uuid and ac.type != 2""";

    SqlParameterSource params = new MapSqlParameterSource("uuid", uuid)
                                    .addValue("objectTypeCode", NetspkEAamPropType.ZONE.getCode());

    try {
      Integer zoneTypeCode = jdbc.queryForObject(sql, params, Integer.class);
      return zoneTypeCode != null && zoneTypeCode == NetspkEAamZoneType.PHYSICAL.getCode();
    } catch (EmptyResultDataAccessException e) {
      throw new AxisApiException(HttpStatus.NOT_FOUND, -32603, "Class setting with UUID " + uuid + " not found.");
    } catch (IncorrectResultSizeDataAccessException e) {
      throw new AxisApiException(HttpStatus.INTERNAL_SERVER_ERROR, -32000, "Class setting with UUID " + uuid + " found more than one.");
    }
  }

  /**
   * This reads the owning prop's object type code, not a zone type, and compares it with the site
   * code.
   */
  private boolean ownedBySite(UUID uuid) {
    String sql = """
        select ap.objecttype\s
          from aam_prop_category apc\s
          join aam_prop ap on apc.propid = ap.id
          join aam_category ac on ac.id = apc.categoryid \
          where apc.uuid  = :uuid and ac.type != 2""";

    SqlParameterSource params = new MapSqlParameterSource("uuid", uuid);

    try {
      Integer zoneTypeCode = jdbc.queryForObject(sql, params, Integer.class);
      return zoneTypeCode != null && zoneTypeCode == NetspkEAamPropType.SITE.getCode();
    } catch (EmptyResultDataAccessException e) {
      throw new AxisApiException(HttpStatus.NOT_FOUND, -32603, "Class setting with UUID " + uuid + " not found.");
    } catch (IncorrectResultSizeDataAccessException e) {
      throw new AxisApiException(HttpStatus.INTERNAL_SERVER_ERROR, -32000, "Class setting with UUID " + uuid + " found more than one.");
    }
  }

  /**
   * This maps one joined row and is shared by the list, get and find queries; it never returns
   * null.
   */
  private static ClassSetting asClassSetting(ResultSet rs, int i) {
    try {
      UUID uuid = rs.getObject("uuid_apc", UUID.class);
      ClassSetting cs = new ClassSetting(uuid);
      int category = rs.getInt("category");
      cs.setTheClass(ClassEnum.asClassEnum(category));
      // Volume is stored as an integer in hundredths, so 250 becomes a gain offset of 2.5. getInt
      // reads SQL NULL as 0, which gives 0.0.
      cs.setGainOffset(rs.getInt("volume") / 100.0);
      int muteCode = rs.getInt("mute");
      cs.setMute(Utils.code2bool(muteCode));
      return cs;
    } catch (SQLException e) {
      throw new AxisApiException(HttpStatus.INTERNAL_SERVER_ERROR, -32000, "Database error", e);
    }
  }



}

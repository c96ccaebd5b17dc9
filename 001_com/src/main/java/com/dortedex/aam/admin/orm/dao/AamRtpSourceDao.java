/*
 * Declares persistence for AamRtpSource rows: a save that returns the entity, deleting and loading
 * by id, listing all rows, the destinations among them, and the rows on a given port.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamRtpSource;

import java.util.List;

public interface AamRtpSourceDao {

    AamRtpSource saveAamRtpSource(AamRtpSource aamRtpSource);

    void deleteAamRtpSource(int id);

    AamRtpSource getAamRtpSource(Integer id);

    List<AamRtpSource> getAamRtpDestinations();

    AamRtpSource getAamRtpDestination(int id);

    List<AamRtpSource> getAll();

    List<AamRtpSource> getByPort(int port);
}
